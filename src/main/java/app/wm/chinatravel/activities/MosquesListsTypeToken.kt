/*
 * Captures the generic type ArrayList<Mosques> so Gson can deserialize a list of mosques.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Mosques

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class MosquesListsTypeToken : TypeToken<ArrayList<Mosques>>()
