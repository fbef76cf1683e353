/*
 * Gson TypeToken subclass keeping the ArrayList<Tours> element type at runtime.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Tours

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class ShoppingMallsToursListType : TypeToken<ArrayList<Tours>>()
