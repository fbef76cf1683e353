/*
 * Captures ArrayList<Hotel> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Hotel

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class HotelListTypeToken : TypeToken<ArrayList<Hotel>>()
