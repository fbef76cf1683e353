/*
 * Starts a reply to the tapped message by handing it to the chat screen that hosts the adapter,
 * then closes the options dialog with the shared down animation. The group chat activity, the
 * recent chat activity and the adapter's general chat fragment are each checked in turn.
 */
package app.wm.chinatravel.adapters

import android.view.View
import android.view.animation.Animation
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.RecentChatActivity
import app.wm.chinatravel.fragments.GeneralChatFragment
import kotlin.jvm.internal.Ref

class ReplyOptionClickListener(
    private val holder: NewAdapterChat.MyViewHolder,
    private val dialogView: View,
    private val downAnim: Ref.ObjectRef<Animation>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (holder.adapter.currActivity is GroupChatActivity)
            (holder.adapter.currActivity as GroupChatActivity).replyThisMsg(holder.adapter.chatList[holder.adapterPosition])
        if (holder.adapter.currActivity is RecentChatActivity)
            (holder.adapter.currActivity as RecentChatActivity).replyThisMsg(holder.adapter.chatList[holder.adapterPosition])
        // The fragment check is separate from the activity checks. If the fragment is set and a
        // matching activity also hosts the adapter, both receive the message.
        if (holder.adapter.generalChatFragment is GeneralChatFragment)
            (holder.adapter.generalChatFragment as GeneralChatFragment).replyThisMsg(holder.adapter.chatList[holder.adapterPosition])
        dialogView.animation = downAnim.element
        holder.adapter.dialog!!.dismiss()
    }
}
