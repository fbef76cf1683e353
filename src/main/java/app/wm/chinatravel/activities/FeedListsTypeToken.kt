/*
 * Captures the generic type ArrayList<Feed> so Gson can deserialize a list of feeds.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Feed

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class FeedListsTypeToken : TypeToken<ArrayList<Feed>>()
