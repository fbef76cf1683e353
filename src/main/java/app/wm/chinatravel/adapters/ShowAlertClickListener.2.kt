/*
 * Handles the alert's button by reporting the message at the holder's position. The home activity
 * uses the plain report call, the group chat activity uses the group report call, and any other
 * host does nothing.
 */
package app.wm.chinatravel.adapters

import android.content.DialogInterface
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.HomeActivity

class ShowChatAlertClickListener(private val holder: NewAdapterChat.MyViewHolder) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, p1: Int) {
        // The position is read when the button is pressed, so it names whatever item the holder is
        // bound to at that moment.
        when (holder.adapter.currActivity) {
            is HomeActivity -> {
                holder.reportMessage(holder.adapter.chatList[holder.adapterPosition])
            }
            is GroupChatActivity -> {
                val model=holder.adapter.chatList[holder.adapterPosition]
                holder.reportMessageGroupMessage(holder.adapter.chatList[holder.adapterPosition])
            }
        }
    }
}
