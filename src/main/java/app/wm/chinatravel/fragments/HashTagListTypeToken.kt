/*
 * Gson type token that keeps the ArrayList<HashTag> generic type for deserialization.
 */
package app.wm.chinatravel.fragments

import app.wm.chinatravel.modal.HashTag
import com.google.gson.reflect.TypeToken

class HashTagListTypeToken : TypeToken<ArrayList<HashTag>>()
