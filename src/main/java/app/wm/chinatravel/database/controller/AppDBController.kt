/*
 * Saves chat messages, along with their sender and receiver users, into the local chat database,
 * and starts background tasks that read a conversation back for a listener. Inserts run on the
 * calling thread. Reads run in AsyncTask subclasses, and their results reach the listener in
 * onPostExecute. Every insert and read needs saved user details, and throws NullPointerException
 * without them.
 */
package app.wm.chinatravel.database.controller

import android.app.Activity
import android.content.Context

import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.listener.RetrieveChatListener
import app.wm.chinatravel.utils.MyAppPreferences

object AppDBController {

    /**
     * Group messages are stored as already read (read = 1) and go through insertGroupChat, which
     * records no receiver. All other messages go through insertRecentChat.
     */
    fun insertMessages(activity: Activity, chatList: ArrayList<Chat>, isGroup: Boolean) {
        for (chat in chatList) {
            if (isGroup) {
                chat.read = 1
                insertGroupChat(activity, chat)
            } else {
                insertRecentChat(activity, chat)
            }
        }
    }

    fun insertRecentChat(activity: Context, model: Chat) {
        val dbApp = AppDatabase.getInstance(activity).chatMessageDao()
        val user = MyAppPreferences.getInstance(activity).userDetails
        // Tags the row with the signed-in user's id. If no user is saved, this throws before
        // anything is written.
        model.userId = user?.id ?: throw NullPointerException()
        model.senderId = model.sender?.customerId ?: ""
        model.receiverId = model.receiver?.customerId ?: ""

        dbApp.insertMessage(model)
        // The user row is kept by hand: a sender missing from the user table is inserted, and one
        // already stored is updated from the message's copy.
        if (dbApp.getUser(model.senderId) == null){
            dbApp.insertUser(model.sender)
        }else{
            dbApp.updateUser(model.sender)
        }

        if (dbApp.getUser(model.receiverId) == null) {
            dbApp.insertUser(model.receiver)
        }else{
            dbApp.updateUser(model.receiver)
        }
    }

    fun insertGroupChat(activity: Context, model: Chat) {
        val dbApp = AppDatabase.getInstance(activity).chatMessageDao()
        val user = MyAppPreferences.getInstance(activity).userDetails
        model.userId = user?.id ?: throw NullPointerException()
        model.senderId = model.sender?.customerId ?: ""

        dbApp.insertMessage(model)
        if (dbApp.getUser(model.senderId) == null){
            dbApp.insertUser(model.sender)
        }else{
            dbApp.updateUser(model.sender)
        }

    }

    fun retrieveRecentChat(
        activity: Activity,
        senderId: String,
        receiverId: String,
        listener: RetrieveChatListener
    ) {
        val dbApp = AppDatabase.getInstance(activity).chatMessageDao()
        RetrieveRecentChatTask(activity, dbApp, senderId, receiverId, listener).execute()
    }

    fun retrieveGroupChat(
        activity: Activity,
        groupId: Long,
        listener: RetrieveChatListener
    ) {
        val dbApp = AppDatabase.getInstance(activity).chatMessageDao()
        RetrieveGroupChatTask(activity, dbApp, groupId, listener).execute()
    }
}
