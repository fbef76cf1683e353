/*
 * Deletes the group's stored chat data for the current user, returns the group id as an OK result,
 * then leaves the screen.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent

internal class DeleteGroupRunnable(val listener: DeleteGroupAck) : Runnable {
    override fun run() {
        listener.activity.dbApp.chatMessageDao().deleteGroup(listener.activity.user.id,listener.activity.groupId)
        val data = Intent()
        data.putExtra("groupId", listener.activity.groupId)
        // The result is set before onBackPressed so it is in place when the screen closes.
        listener.activity.setResult(Activity.RESULT_OK, data)
        listener.activity.onBackPressed()
    }
}
