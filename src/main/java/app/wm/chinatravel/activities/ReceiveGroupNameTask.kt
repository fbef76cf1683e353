/*
 * Reads the first socket argument as JSON and, if its group_id matches the open chat's groupId,
 * shows group_name in the tvChatPersonName header and saves it on the model too.
 */
package app.wm.chinatravel.activities

import android.widget.TextView

import app.wm.chinatravel.R

import org.json.JSONObject

class ReceiveGroupNameTask(
    private val listener: ReceiveGroupNameListener,
    private val args : Array<out Any?>
) : Runnable {
    override fun run() {
        try {
            val data: String? = if (args.isNotEmpty()) {
                args[0]?.toString()
            } else null

            data?.let {
                // The listener already runs this task on the UI thread, so Activity.runOnUiThread
                // runs the block at once, inside the try.
                listener.activity.runOnUiThread {
                    val json = JSONObject(it)
                    val groupId = json.optLong("group_id")
                    if (groupId == listener.activity.groupId) {
                        listener.activity.findViewById<TextView>(R.id.tvChatPersonName).text =
                            json.optString("group_name")
                        listener.activity.model?.groupName = json.optString("group_name")
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
