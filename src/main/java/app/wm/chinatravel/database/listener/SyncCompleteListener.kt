/*
 * Declares a no-argument callback that fires when a sync finishes.
 */
package app.wm.chinatravel.database.listener

interface SyncCompleteListener {

    fun onResponse()
}
