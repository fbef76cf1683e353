/*
 * Captures the generic type ArrayList<Restaurant> so Gson can deserialize a list of restaurants.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Restaurant

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class RestaurantsListTypeToken : TypeToken<ArrayList<Restaurant>>()
