/*
 * Shared single instance that just closes the dialog whose button was pressed.
 */
package app.wm.chinatravel.adapters

import android.content.DialogInterface

internal object ReportSuccessDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
