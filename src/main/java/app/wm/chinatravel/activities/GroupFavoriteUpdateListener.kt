/*
 * Receives a socket event and posts its arguments to GroupFavoriteUpdateRunnable on the UI thread
 * of activity.currActivity.
 */
package app.wm.chinatravel.activities

import com.github.nkzawa.emitter.Emitter

internal class GroupFavoriteUpdateListener(val activity: GroupChatActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        activity.currActivity.runOnUiThread(GroupFavoriteUpdateRunnable(this, args))
    }
}
