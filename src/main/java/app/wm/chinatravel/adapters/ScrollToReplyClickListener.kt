/*
 * Jumps from a reply to the message it answers by matching the tapped message's parent id against
 * every id in the adapter's list. On a match it stores the index as the adapter's selected replied
 * position, has the hosting screen scroll its list there, and refreshes the whole adapter so every
 * row rebinds with the new selection.
 */
package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.RecentChatActivity
import app.wm.chinatravel.fragments.GeneralChatFragment

class ScrollToReplyClickListener(private val holder: NewAdapterChat.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.adapterPosition < 0) return
        val model = holder.adapter.chatList[holder.adapterPosition]
        // For example, if the reply's parent id is 7 and the item at index 3 has id 7, then 3 is
        // stored and scrolled to.
        for (count in 0 until holder.adapter.chatList.size) {
            if (model.parentId == holder.adapter.chatList[count].id) {
                // Only the first true branch runs. The group chat activity comes before the
                // general chat fragment, which comes before the recent chat activity. If no host
                // matches, the match is ignored.
                when {
                    holder.adapter.currActivity is GroupChatActivity -> {
                        holder.adapter.selectedRepliedPostion = count
                        (holder.adapter.currActivity as GroupChatActivity).scrollRecyclerToPostion(model, count)
                        holder.adapter.notifyDataSetChanged()
                    }
                    holder.adapter.generalChatFragment is GeneralChatFragment -> {
                        holder.adapter.selectedRepliedPostion = count
                        (holder.adapter.generalChatFragment as GeneralChatFragment).scrollRecyclerToPostion(model, count)
                        holder.adapter.notifyDataSetChanged()
                    }
                    holder.adapter.currActivity is RecentChatActivity -> {
                        holder.adapter.selectedRepliedPostion = count
                        (holder.adapter.currActivity as RecentChatActivity).scrollRecyclerToPostion(model, count)
                        holder.adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
