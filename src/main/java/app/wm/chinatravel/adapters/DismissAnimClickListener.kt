/*
 * Closes the adapter's options dialog with no other action, after setting the shared down
 * animation on the dialog view; the adapter's dialog must be non-null at tap time.
 */
package app.wm.chinatravel.adapters

import android.view.View
import android.view.animation.Animation
import kotlin.jvm.internal.Ref

class DismissAnimClickListener(
    private val holder: NewAdapterChat.MyViewHolder,
    private val dialogView: View,
    private val downAnim: Ref.ObjectRef<Animation>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialogView.animation=downAnim.element
        holder.adapter.dialog!!.dismiss()
    }
}
