/*
 * Captures the generic type ArrayList<Hotel> so Gson can deserialize a list of hotels.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Hotel

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class HotelsListTypeToken : TypeToken<ArrayList<Hotel>>()
