/*
 * Applies a "participant removed" event to the open group on the UI thread. For the matching group
 * it lowers totalParticipants, and also totalAdmins when the event's is_admin is 1. If
 * participant_id equals the current user's groupParticipantId, that user is marked deleted, loses
 * admin, and the send bar is hidden. The participant list is then replaced with the
 * new_participants array from the event. Any exception is printed and ends processing.
 */
package app.wm.chinatravel.activities

import android.view.View
import android.widget.RelativeLayout
import app.wm.chinatravel.R
import app.wm.chinatravel.database.entities.Friends
import com.google.gson.Gson
import org.json.JSONObject

internal class ParticipantRemovedRunnable(val listener: ParticipantRemovedListener, val args: Array<out Any?>) : Runnable {
    override fun run() {
        try {
            val data = if (args.isNotEmpty()) args[0]?.toString() else null
            if (data != null) {
                val json = JSONObject(data)
                if (json.optLong("group_id") == listener.activity.groupId) {
                    listener.activity.model?.totalParticipants = (listener.activity.model?.totalParticipants ?: throw NullPointerException()).minus(1)
                    // The admin count is decremented before the self check, so it also applies
                    // when the removed admin is the current user.
                    if (json.optInt("is_admin") == 1) listener.activity.model?.totalAdmins = (listener.activity.model?.totalAdmins ?: throw NullPointerException()).minus(1)
                    if (json.optLong("participant_id") == listener.activity.groupParticipantId) {
                        listener.activity.model?.isDeleted = 1
                        listener.activity.model?.isAdmin = 0
                        listener.activity.findViewById<RelativeLayout>(R.id.rlSendMsg).visibility = View.GONE
                    }
                    // Instead of filtering out one entry, the list is rebuilt from the server's
                    // copy in the event.
                    val type = FriendListType().type
                    val participants: ArrayList<Friends> = Gson().fromJson(json.optString("new_participants"), type)
                    listener.activity.model?.participants = participants
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
