package app.wm.chinatravel.adapters

import android.view.View

/**
 * Opens the holder's more-options dialog for the tapped row.
 */
class MoreOptionsLookupClickListener(private val holder: NewAdapterChat.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val model = holder.adapter.chatList[holder.adapterPosition]
        holder.openMoreOptionsDialog()
    }
}
