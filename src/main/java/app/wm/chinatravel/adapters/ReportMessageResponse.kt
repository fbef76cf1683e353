/*
 * Takes the server reply to a message report and shows the holder's success dialog with the
 * message text, but only when the reply is non-null and parses as a JSON object.
 */
package app.wm.chinatravel.adapters

import app.wm.chinatravel.modal.NewChat
import app.wm.chinatravel.netutils.RetrofitResponse
import org.json.JSONObject

class ReportMessageResponse(private val holder: NewAdapterChat.MyViewHolder, private val model: NewChat) : RetrofitResponse {

    override fun onResponse(response: String?) {
        if (response != null) {
            try {
                // parsing fails on a malformed response, which skips the success dialog
                JSONObject(response.toString())
                holder.reportSuccessDialog(model.message)
            } catch (e: Exception) {
                // A parse failure is only printed; the user gets no dialog.
                e.printStackTrace()
            }
        }
    }
}
