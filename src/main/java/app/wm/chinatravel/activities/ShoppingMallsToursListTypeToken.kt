/*
 * Captures ArrayList<Tours> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Tours

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class ShoppingMallsToursListTypeToken : TypeToken<ArrayList<Tours>>()
