/*
 * Opens the holder's more-options dialog whenever its view is tapped.
 */
package app.wm.chinatravel.adapters

import android.view.View

class OpenMoreOptionsClickListener(private val holder: NewAdapterChat.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.openMoreOptionsDialog()
    }
}
