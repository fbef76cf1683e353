/*
 * Forwards a socket event's arguments to ReceiveNewMessageTask, running it on the UI thread of
 * currActivity.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.emitter.Emitter

class ReceiveNewMessageListener(val activity: GroupChatActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(ReceiveNewMessageTask(this, args))
    }
}
