/*
 * Gson type token that keeps the ArrayList<Feed> generic type for deserialization.
 */
package app.wm.chinatravel.fragments

import app.wm.chinatravel.modal.Feed
import com.google.gson.reflect.TypeToken

class FeedListTypeToken : TypeToken<ArrayList<Feed>>()
