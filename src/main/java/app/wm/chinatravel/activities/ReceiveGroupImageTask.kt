/*
 * Reads the first event argument as JSON and, when its group_id equals the activity's groupId,
 * stores group_image as the model's cover image. Any parse error is printed and the event is
 * dropped.
 */
package app.wm.chinatravel.activities

import org.json.JSONObject

class ReceiveGroupImageTask(
    private val listener: ReceiveGroupImageListener,
    private val args : Array<out Any?>
) : Runnable {
    override fun run() {
        try {
            val data: String? = if (args.isNotEmpty()) {
                args[0]?.toString()
            } else null

            data?.let {
                val json = JSONObject(it)
                // optLong gives 0 when group_id is absent, so such an event only matches a groupId
                // of 0.
                val groupId = json.optLong("group_id")
                if (groupId == listener.activity.groupId) {
                    listener.activity.model?.coverImage = json.optString("group_image")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
