/*
 * Captures ArrayList<Feed> as a runtime type for Gson list deserialization.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.Feed

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class FeedListTypeToken : TypeToken<ArrayList<Feed>>()
