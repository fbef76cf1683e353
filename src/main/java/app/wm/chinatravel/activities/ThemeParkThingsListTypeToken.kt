/*
 * Captures ArrayList<Things> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Things

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class ThemeParkThingsListTypeToken : TypeToken<ArrayList<Things>>()
