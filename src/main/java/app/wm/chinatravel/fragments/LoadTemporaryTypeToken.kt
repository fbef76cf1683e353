/*
 * Carries the full ArrayList<Tours> type so Gson can parse cached tour arrays.
 */
package app.wm.chinatravel.fragments

import app.wm.chinatravel.modal.Tours

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

internal class LoadTemporaryTypeToken : TypeToken<ArrayList<Tours>>()
