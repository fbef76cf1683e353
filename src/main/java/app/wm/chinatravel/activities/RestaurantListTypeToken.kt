/*
 * Captures ArrayList<Restaurant> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Restaurant

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class RestaurantListTypeToken : TypeToken<ArrayList<Restaurant>>()
