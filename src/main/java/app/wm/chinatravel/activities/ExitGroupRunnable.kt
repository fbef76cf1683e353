/*
 * On the UI thread, marks the current user as removed from the group and clears their admin flag.
 */
package app.wm.chinatravel.activities

internal class ExitGroupRunnable(val listener: ExitGroupAck) : Runnable {
    override fun run() {
        listener.activity.model?.isDeleted = 1
        if (listener.activity.model?.isAdmin == 1) listener.activity.model?.isAdmin = 0
    }
}
