/*
 * Flips the tapped message's isShowing flag and redraws only that row. It then asks the list's
 * layout manager to scroll to that row.
 */
package app.wm.chinatravel.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class ToggleShowingAltClickListener(
    private val holder: NewAdapterChat.MyViewHolder,
    private val anchorView:View
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (holder.adapterPosition < 0) return
        holder.adapter.chatList[holder.adapterPosition].isShowing = !holder.adapter.chatList[holder.adapterPosition].isShowing
        holder.adapter.notifyItemChanged(holder.adapterPosition)
        // The anchor view's parent must be the RecyclerView and must have a layout manager, or the
        // cast or the !! throws.
        val layoutManager = (anchorView.parent as RecyclerView).layoutManager
        layoutManager!!.scrollToPosition(holder.adapterPosition)
    }
}
