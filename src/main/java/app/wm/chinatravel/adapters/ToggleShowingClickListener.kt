/*
 * Toggles the isShowing flag of the tapped message in place, rebinds just that row through
 * notifyItemChanged, then scrolls the list to keep that position in view.
 */
package app.wm.chinatravel.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class ToggleShowingClickListener(
    private val holder: NewAdapterChat.MyViewHolder,
    private val anchorView:View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (holder.adapterPosition < 0) return
        holder.adapter.chatList[holder.adapterPosition].isShowing = !holder.adapter.chatList[holder.adapterPosition].isShowing
        holder.adapter.notifyItemChanged(holder.adapterPosition)
        // This works only when the anchor view sits directly in a RecyclerView with a layout
        // manager set; otherwise the cast or the !! throws.
        val layoutManager = (anchorView.parent as RecyclerView).layoutManager
        layoutManager!!.scrollToPosition(holder.adapterPosition)
    }
}
