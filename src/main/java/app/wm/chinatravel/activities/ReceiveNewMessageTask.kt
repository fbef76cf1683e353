/*
 * Turns an incoming message event into a NewChat and puts it at the top of the open chat's list.
 * The first argument is read as JSON, and Gson maps its message object. The chat is kept only when
 * its groupId matches the activity's groupId and the group model is present and not deleted.
 */
package app.wm.chinatravel.activities

import app.wm.chinatravel.modal.NewChat

import com.google.gson.Gson

import org.json.JSONObject

class ReceiveNewMessageTask(
    private val listener: ReceiveNewMessageListener,
    private val args : Array<out Any?>
) : Runnable {
    override fun run() {
        try {
            val data: String? = if (args.isNotEmpty()) {
                args[0]?.toString()
            } else null

            data?.let {
                val json = JSONObject(it)
                val messages = json.optJSONObject("message")
                val chat = Gson().fromJson<NewChat>(messages.toString(), NewChat::class.java)
                chat?.let {
                    // The chat's groupId is text, so the activity's numeric groupId is turned into
                    // a string before comparing.
                    if (it.groupId == listener.activity.groupId.toString()) {
                        val group = listener.activity.model
                        if (group != null && group.isDeleted == 0) {
                            // Index 0 holds the newest message, and the adapter is told of this
                            // one insertion at 0 so it does not rebind the whole list.
                            listener.activity.chatList.add(0, it)
                            listener.activity.adapterChat.notifyItemInserted(0)
                            // Only the current user's own messages scroll the list to the top;
                            // messages from others are inserted without moving the view.
                            if (it.senderId == listener.activity.user.id.toString())
                                listener.activity.manager.scrollToPosition(0)
                        }
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
