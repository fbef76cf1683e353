/*
 * Opens the profile screen for the sender of the tapped message, passing the sender id converted
 * to a Long. Taps on an unbound holder are ignored.
 */
package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.ProfileActivity

class SenderProfileClickListener(private val holder: NewAdapterChat.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.adapterPosition < 0) return
        val model = holder.adapter.chatList[holder.adapterPosition]
        // Both branches make the same call, so the host activity's type does not change what
        // opens.
        if (holder.adapter.currActivity is GroupChatActivity) {
            ProfileActivity.open(holder.adapter.currActivity, model.senderId.toLong())
        } else {
            ProfileActivity.open(holder.adapter.currActivity, model.senderId.toLong())
        }
    }

}
