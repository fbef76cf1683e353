/*
 * Receives a socket event and passes its arguments to ParticipantRemovedRunnable, run on the UI
 * thread of currActivity.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.emitter.Emitter

class ParticipantRemovedListener(val activity: GroupChatActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(ParticipantRemovedRunnable(this, args))
    }
}
