/*
 * Loads the messages between two ids for the saved user in the background. It attaches the stored
 * sender and receiver users to each message, then passes the list to the listener in
 * onPostExecute.
 */
package app.wm.chinatravel.database.controller

import android.app.Activity
import android.os.AsyncTask

import app.wm.chinatravel.database.dao.ChatMessageDao
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.listener.RetrieveChatListener
import app.wm.chinatravel.utils.MyAppPreferences

class RetrieveRecentChatTask(
    val activity: Activity,
    val dao: ChatMessageDao,
    val senderId: String,
    val receiverId: String,
    val listener: RetrieveChatListener
) :
    AsyncTask<Void, Void, ArrayList<Chat>>() {

    override fun doInBackground(vararg params: Void): ArrayList<Chat> {
        // With no saved user details this throws in the background, so the listener is never
        // called.
        val user = MyAppPreferences.getInstance(activity).userDetails
        val arrayList = dao.retrieveRecentChat(
            user?.id ?: throw NullPointerException(),
            senderId,
            receiverId
        ) as ArrayList<Chat>
        // Each message needs two user lookups. A lookup that finds nothing leaves that side of the
        // message as it was loaded.
        for (chat in arrayList) {
            val sender = dao.getUser(chat.senderId)
            val receiver = dao.getUser(chat.receiverId)

            if (sender != null)
                chat.sender = sender
            if (receiver != null)
                chat.receiver = receiver
        }
        return arrayList
    }

    override fun onPostExecute(result: ArrayList<Chat>) {
        super.onPostExecute(result)
        listener.onResponse(result)
    }
}
