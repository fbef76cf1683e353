/*
 * Captures ArrayList<Mosques> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Mosques

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class MosquesListTypeToken : TypeToken<ArrayList<Mosques>>()
