/*
 * Applies a "member left" event to the open group on the UI thread. For the matching group it
 * lowers totalParticipants by one. When the leaver is the current user, it also hides the send bar
 * and marks them deleted. When the leaver was an admin, totalAdmins drops too. Any exception,
 * including a null model or count, is printed and stops the remaining updates.
 */
package app.wm.chinatravel.activities

import android.view.View
import android.widget.RelativeLayout
import app.wm.chinatravel.R
import org.json.JSONObject

internal class GroupLeaveByParticipantRunnable(val listener: GroupLeaveByParticipantListener, val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            val data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) {
                val json = JSONObject(data)
                if (json.optLong("group_id") == listener.activity.groupId) {
                    listener.activity.model?.totalParticipants = (listener.activity.model?.totalParticipants ?: throw NullPointerException()).minus(1)
                    val isSelf = listener.activity.groupParticipantId == json.optLong("chat_group_user_id")
                    if (isSelf) {
                        // The current user can no longer post, so the message input area is
                        // removed from the layout.
                        listener.activity.findViewById<RelativeLayout>(R.id.rlSendMsg).visibility = View.GONE
                        listener.activity.model?.isDeleted = 1
                    }
                    // The event's is_admin flag decides whether the admin count changes; isAdmin
                    // is cleared only for the current user.
                    if (json.optInt("is_admin") == 1) {
                        listener.activity.model?.totalAdmins = (listener.activity.model?.totalAdmins
                                ?: throw NullPointerException()).minus(1)
                        if (isSelf) listener.activity.model?.isAdmin = 0
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
