/*
 * Applies an admin-promotion event to the open group's model on the UI thread. The first argument
 * is parsed as JSON, and events for other groups are ignored. For this group it raises totalAdmins
 * by one, sets isAdmin when the promoted member is the current user, and flags the matching
 * participant as admin. Any exception is printed and dropped, so a bad event leaves the screen
 * unchanged.
 */
package app.wm.chinatravel.activities

import org.json.JSONObject

internal class AddedNewGroupAdminRunnable(val listener: AddedNewGroupAdminListener, val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            val data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) {
                val json = JSONObject(data)
                if (json.optLong("group_id") == listener.activity.groupId) {
                    // A null model or count throws here, so the catch skips every later update for
                    // this event.
                    listener.activity.model?.totalAdmins = (listener.activity.model?.totalAdmins ?: throw NullPointerException()).plus(1)
                    if (listener.activity.groupParticipantId == json.optLong("chat_group_user_id")) {
                        listener.activity.model?.isAdmin = 1
                    }
                    // The participant whose id equals chat_group_user_id is updated in place.
                    listener.activity.model?.participants!!.filter {
                        it.id == json.optLong("chat_group_user_id")
                    }.forEach {
                        it.isAdmin = 1
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
