/*
 * Validates the report dialog's description and, when it has text, hands the report for the given
 * feed to the holder.
 */
package app.wm.chinatravel.adapters

import android.app.AlertDialog
import android.view.View
import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.Feed

class ShowAlertClickListener(private val holder: AdapterFeeds.MyViewHolder, private val dialogView: View, private val dialog: AlertDialog, private val feed: Feed) : View.OnClickListener {

    override fun onClick(v: View?) {
        val description = dialogView
            .findViewById<CircularBookRegularEditText>(R.id.et_description)
            .text.toString().trim()
        // Trimmed first, so input of only spaces counts as empty and shows the error line.
        if (description.isBlank()) {
            dialogView.findViewById<CircularBookTextView>(R.id.tvdescription_error)
                .visibility =
                    View.VISIBLE
        } else {
            dialogView.findViewById<CircularBookTextView>(R.id.tvdescription_error)
                .visibility =
                    View.GONE
            // The error is hidden before sending, so a retry after a failed validation clears it.
            holder.reportFeed(dialog, description, feed)
        }
    }

}
