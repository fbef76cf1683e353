/*
 * Forwards a socket event's arguments to ReceiveGroupNameTask, running it on the UI thread of
 * currActivity.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.emitter.Emitter

class ReceiveGroupNameListener(val activity: GroupChatActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(ReceiveGroupNameTask(this, args))
    }
}
