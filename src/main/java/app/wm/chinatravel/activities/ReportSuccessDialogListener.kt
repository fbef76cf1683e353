/*
 * Shared click listener that only dismisses the dialog, whichever button is pressed.
 */
package app.wm.chinatravel.activities

import android.content.DialogInterface

object ReportSuccessDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
