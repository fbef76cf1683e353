/*
 * Copies the tapped message's text to the system clipboard as plain text, confirms with a short
 * toast, then closes the adapter's options dialog. The down animation is read from a shared
 * reference cell, so the animation it holds at tap time is the one applied.
 */
package app.wm.chinatravel.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.Toast
import app.wm.chinatravel.R
import kotlin.jvm.internal.Ref

class CopyMessageClickListener(
    private val holder: NewAdapterChat.MyViewHolder,
    private val dialogView: View,
    private val downAnim: Ref.ObjectRef<Animation>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val model = holder.adapter.chatList[holder.adapterPosition]
        val clipboard = holder.adapter.currActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", model.message)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(holder.adapter.currActivity, holder.adapter.currActivity.getString(R.string.message_copied), Toast.LENGTH_SHORT).show()
        // The exit animation is set on the dialog view before dismissing, and the adapter's dialog
        // must be non-null here or the !! throws.
        dialogView.animation = downAnim.element
        holder.adapter.dialog!!.dismiss()
    }
}
