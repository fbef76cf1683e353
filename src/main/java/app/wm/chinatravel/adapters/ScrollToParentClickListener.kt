/*
 * On a tap, scans the adapter's list for the message whose id equals the tapped message's parent
 * id. Only when the group chat activity hosts the adapter does it store that index as the selected
 * replied position, scroll there and refresh the list.
 */
package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.activities.GroupChatActivity

class ScrollToParentClickListener(private val holder: NewAdapterChat.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.adapterPosition < 0) return
        val model = holder.adapter.chatList[holder.adapterPosition]
        // The loop keeps going after a match, so each item with that id scrolls and refreshes once
        // and the last match stays selected.
        for (count in 0 until holder.adapter.chatList.size) {
            if (model.parentId == holder.adapter.chatList[count].id) {

            when (holder.adapter.currActivity) {
                is GroupChatActivity -> {
                    holder.adapter.selectedRepliedPostion = count
                    (holder.adapter.currActivity as GroupChatActivity).scrollRecyclerToPostion(model, count)
                    holder.adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
}
