/*
 * Handles the server's reply to a sent message. It hides any pending reply banner, maps the data
 * object to a NewChat, and places that chat at the top of the list, scrolling there.
 */
package app.wm.chinatravel.activities

import android.view.View
import android.widget.RelativeLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.NewChat
import app.wm.chinatravel.netutils.RetrofitResponse

import com.google.gson.Gson

import org.json.JSONObject

class SendNewMessageResponse(val activity: GroupChatActivity) : RetrofitResponse {
    override fun onResponse(response: String?) {
        response?.let {
            try {
                val json = JSONObject(it.toString())
                // Reply state is cleared before data is read, so a response lacking data still
                // hides the banner and resets repliedMsg.
                activity.repliedMsg?.let {
                    activity.findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.GONE
                    activity.repliedMsg = null
                }

                // getJSONObject throws when data is missing, so nothing is inserted and the catch
                // prints the error.
                val data = json.getJSONObject("data")
                val chat = Gson().fromJson(data.toString(), NewChat::class.java)
                activity.currActivity.runOnUiThread {
                    activity.chatList.add(0, chat)
                    activity.adapterChat.notifyItemInserted(0)
                    activity.manager.scrollToPosition(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
