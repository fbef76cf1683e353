/*
 * Forwards a socket event's arguments to ReceiveNewParticipantsTask, running it on the UI thread
 * of currActivity.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.emitter.Emitter

class ReceiveNewParticipantsListener(val activity: GroupChatActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(ReceiveNewParticipantsTask(this, args))
    }
}
