package app.wm.chinatravel.database.controller

import app.wm.chinatravel.database.entities.UserContacts

/**
 * Saves returned contacts under the current user's id. Any row found by
 * checkInvitedUserId for the same id is removed before inserting.
 */
internal class ContactsSaveThread(
    private val response: SyncContactsResponse,
    private val contacts: ArrayList<UserContacts>?
) : Thread() {
    override fun run() {
        super.run()
        if (contacts != null) {
            val db = response.task.dbApp.userContactsDao()

            for (con in contacts) {
                con.userId = response.task.user.id
                val userContacts = db.checkInvitedUserId(con.id)
                if (userContacts != null) {
                    db.removeContact(userContacts)
                }
                db.insertContact(con)
            }
        }
    }
}
