/*
 * Shows the holder's alert, then closes the options dialog after setting the shared down animation
 * on its view. The adapter's dialog must be non-null.
 */
package app.wm.chinatravel.adapters

import android.view.View
import android.view.animation.Animation
import kotlin.jvm.internal.Ref

class ShowAlertDismissClickListener(
    private val holder: NewAdapterChat.MyViewHolder,
    private val dialogView: View,
    private val downAnim: Ref.ObjectRef<Animation>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.showAlert()
        dialogView.animation = downAnim.element
        holder.adapter.dialog!!.dismiss()
    }
}
