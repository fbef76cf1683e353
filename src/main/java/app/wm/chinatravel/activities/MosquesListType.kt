/*
 * Gson TypeToken subclass keeping the ArrayList<Mosques> element type at runtime.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Mosques

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class MosquesListType : TypeToken<ArrayList<Mosques>>()
