/*
 * Receives a socket event, parses the string form of its first argument as JSON and reads feed_id.
 * It then passes the parsed object and the id to a FeedEventRunnable through runOnUiThread, so the
 * view changes run on the main thread.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject

class FeedEventListener(val activity: FeedDetailsActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        try {
            var data: String? = null
            if (args.isNotEmpty()) {
                data = args[0]?.toString()
            }
            // An event with no arguments, or with a null first argument, is ignored.
            if (data != null) {
                val jsonObject = JSONObject(data)
                val feedObject = jsonObject.optString("feed_id")
                activity.runOnUiThread(
                    FeedEventRunnable(
                        this,
                        jsonObject,
                        feedObject
                    )
                )
            }
        } catch (ex: JSONException) {
            // Malformed JSON is only logged, and the event is dropped.
            ex.printStackTrace()
        }
    }
}
