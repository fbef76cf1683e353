/*
 * Captures ArrayList<Events> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Events

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class EventsListTypeToken : TypeToken<ArrayList<Events>>()
