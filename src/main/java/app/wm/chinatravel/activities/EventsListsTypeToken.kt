/*
 * Captures the generic type ArrayList<Events> so Gson can deserialize a list of events.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Events

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class EventsListsTypeToken : TypeToken<ArrayList<Events>>()
