/*
 * On the UI thread, hides the loading spinner and adds a fetched page of older chats. It appends
 * the list to the activity's chatList, refreshes the adapter and scrolls to the first new item.
 */
package app.wm.chinatravel.activities

import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import app.wm.chinatravel.R
import app.wm.chinatravel.modal.NewChat

internal class PreviousChatRunnable(val listener: PreviousChatResponse,
                                    val newChats: ArrayList<NewChat>?) : Runnable {
    override fun run() {
        listener.activity.findViewById<ProgressBar>(R.id.pbChat).visibility = View.GONE
        newChats?.let {
            listener.activity.hasMorePreviousChat = true
            listener.activity.chatList.addAll(newChats)
            listener.activity.adapterChat.notifyDataSetChanged()
            // The difference is the list size before the append, so zero means this was the first
            // page. For example, 0 old plus 20 new gives 0, and the scroll to position 0 waits 2
            // seconds. With 30 old plus 20 new, the value is 30, and the scroll to index 30
            // happens at once.
            if (listener.activity.chatList.size - newChats.size <= 0) {
                Handler().postDelayed({
                    if (!newChats.isEmpty()) {
                        listener.activity.manager.scrollToPosition(listener.activity.chatList.size - newChats.size)
                    }
                }, 2000L)
            } else if (!newChats.isEmpty()) {
                listener.activity.manager.scrollToPosition(listener.activity.chatList.size - newChats.size)
            }
            Unit
        } ?: run {
            listener.activity.hasMorePreviousChat = false
        }
    }
}
