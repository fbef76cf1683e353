/*
 * A single shared dialog button listener that dismisses the dialog, whichever button was pressed.
 */
package app.wm.chinatravel.adapters

import android.content.DialogInterface

    object ReportSuccessDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, p1: Int) {
            dialog?.dismiss()
        }
}
