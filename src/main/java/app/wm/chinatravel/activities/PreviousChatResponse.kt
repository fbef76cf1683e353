/*
 * Handles the HTTP response for older chat messages. It parses the JSON body, turns its data field
 * into NewChat items with Gson, and posts PreviousChatRunnable to the UI thread with that list. A
 * parse failure posts the runnable with a null list instead.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.NewChat
import app.wm.chinatravel.netutils.RetrofitResponse
import com.google.gson.Gson
import org.json.JSONObject

class PreviousChatResponse(val activity: GroupChatActivity) : RetrofitResponse {
    override fun onResponse(response: String?) {
        try {
            if (response != null) {
                val json = JSONObject(response.toString())
                val type = NewChatListType().type
                val newChatList: ArrayList<NewChat>? = Gson().fromJson<ArrayList<NewChat>>(json.optString("data"), type)
                activity.currActivity.runOnUiThread(PreviousChatRunnable(this, newChatList))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The null list still lets the runnable hide the progress bar and mark that there is
            // no more history.
            activity.currActivity.runOnUiThread(PreviousChatRunnable(this, null))
        }
    }
}
