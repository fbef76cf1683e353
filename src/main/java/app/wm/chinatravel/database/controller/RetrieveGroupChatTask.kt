/*
 * Loads a group's messages for the saved user in the background and fills in each message's sender
 * from the stored users. It then hands the list to the listener in onPostExecute.
 */
package app.wm.chinatravel.database.controller

import android.app.Activity
import android.os.AsyncTask

import app.wm.chinatravel.database.dao.ChatMessageDao
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.listener.RetrieveChatListener
import app.wm.chinatravel.utils.MyAppPreferences

class RetrieveGroupChatTask(
    val activity: Activity,
    val dao: ChatMessageDao,
    val groupId: Long,
    val listener: RetrieveChatListener
) : AsyncTask<Void, Void, ArrayList<Chat>>() {

    override fun doInBackground(vararg params: Void): ArrayList<Chat> {
        // With no saved user details this throws in the background, so the listener is never
        // called.
        val user = MyAppPreferences.getInstance(activity).userDetails
        val arrayList = dao.retrieveGroupChat(
            user?.id ?: throw NullPointerException(),
            groupId
        ) as ArrayList<Chat>
        // A message whose sender id has no stored user keeps the sender it was loaded with.
        for (chat in arrayList) {
            val receiver = dao.getUser(chat.senderId)
            if (receiver != null)
                chat.sender = receiver
        }
        return arrayList
    }

    override fun onPostExecute(result: ArrayList<Chat>) {
        super.onPostExecute(result)
        listener.onResponse(result)
    }
}
