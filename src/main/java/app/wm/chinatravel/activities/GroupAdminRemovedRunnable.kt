/*
 * Applies an admin-removal event to the open group's model on the UI thread, mirroring the
 * promotion handler. The first argument is parsed as JSON, and other groups are ignored. For this
 * group it lowers totalAdmins by one, clears isAdmin when the demoted member is the current user,
 * and clears the flag on the matching participant. Any exception is printed and dropped.
 */
package app.wm.chinatravel.activities

import org.json.JSONObject

internal class GroupAdminRemovedRunnable(val listener: GroupAdminRemovedListener, val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            val data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) {
                val json = JSONObject(data)
                if (json.optLong("group_id") == listener.activity.groupId) {
                    // A null model or count throws here, and the catch then skips the remaining
                    // updates.
                    listener.activity.model?.totalAdmins = (listener.activity.model?.totalAdmins ?: throw NullPointerException()).minus(1)
                    if (listener.activity.groupParticipantId == json.optLong("chat_group_user_id")) {
                        listener.activity.model?.isAdmin = 0
                    }
                    listener.activity.model?.participants!!.filter {
                        it.id == json.optLong("chat_group_user_id")
                    }.forEach {
                        it.isAdmin = 0
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
