/*
 * Updates the current user's favorite flag for the open group from a socket event.
 */
package app.wm.chinatravel.activities

import org.json.JSONObject

internal class GroupFavoriteUpdateRunnable(val listener: GroupFavoriteUpdateListener, val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            val data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) {
                val json = JSONObject(data)
                // Both ids must match, so a favorite toggle by another member leaves this user's
                // flag alone; the flag takes the event's action value.
                if (json.optLong("group_id") == listener.activity.groupId && json.optLong("chat_group_user_id") == listener.activity.groupParticipantId)
                    listener.activity.model?.isFavorite = json.optInt("action")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
