/*
 * Captures the generic type ArrayList<Things> so Gson can deserialize a list of things.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Things

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class ThemeParkThingsListTypeToken2 : TypeToken<ArrayList<Things>>()
