/*
 * Captures the generic type ArrayList<Tours> so Gson can deserialize a list of tours.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Tours

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class EntertainmentToursListTypeToken2 : TypeToken<ArrayList<Tours>>()
