/*
 * Handles the acknowledgement of a group delete request. Only when the ack carries a non-null
 * second argument does it post DeleteGroupRunnable to the activity's UI thread.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.socketio.client.Ack
import org.json.JSONException

internal class DeleteGroupAck(val activity: GroupChatActivity) : Ack {
    override fun call(vararg args: Any?) {
        try {
            val data = if (args.size > 1) args[1]?.toString() else null
            if (data != null) {
                activity.runOnUiThread(DeleteGroupRunnable(this))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
