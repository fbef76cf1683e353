/*
 * Opens the holder's more-options dialog on a tap, but only while the holder still has a valid
 * adapter position.
 */
package app.wm.chinatravel.adapters

import android.view.View

class MoreOptionsLookupClickListener(private val holder: NewAdapterChat.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (holder.adapterPosition < 0) return
        val model = holder.adapter.chatList[holder.adapterPosition]
        holder.openMoreOptionsDialog()
    }
}
