/*
 * Reads the device contacts that have phone numbers and normalizes each number. It queues the
 * numbers the local contact table does not already link to a registered user, then uploads them in
 * pages of up to 100. doInBackground fills the queue, and onPostExecute sends the first page. Each
 * SyncContactsResponse then increments pageNumber and calls syncContacts again, until no page is
 * left and the optional listener is told.
 */
package app.wm.chinatravel.database.controller

import android.app.Activity
import android.os.AsyncTask

import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.listener.SyncCompleteListener
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.tamir7.contacts.Contacts

import retrofit2.Call

class SyncContactsAsyncTask(
    private val currActivity: Activity,
    private val syncCompleteListener: SyncCompleteListener?
) : AsyncTask<Void, Void, String>() {

    private var totalPages: Int = 0
    /**
     * nameList and mobileList are always added to together, so entry i of one belongs to entry i
     * of the other.
     */
    private val nameList = ArrayList<String>()
    private val mobileList: ArrayList<String> = ArrayList()
    var dbApp = AppDatabase.getInstance(currActivity)
    /**
     * Read at construction, so a missing user throws when the task is created, before execute.
     */
    var user = MyAppPreferences.getInstance(currActivity).userDetails ?: throw NullPointerException()
    var pageNumber = 0

    override fun onPreExecute() {
        super.onPreExecute()
        Contacts.initialize(currActivity)
    }

    override fun doInBackground(vararg params: Void): String? {
        if (user != null)
            getContactList()
        else
            cancel(true)
        return null
    }

    override fun onCancelled() {
    }

    override fun onPostExecute(s: String?) {
        super.onPostExecute(s)
        syncContacts()
    }

    private fun getContactList() {
        nameList.clear()
        mobileList.clear()
        val contacts = Contacts.getQuery().hasPhoneNumber().find()
        for (contact in contacts) {
            val displayName: String
            // Uses the first non-empty field out of display name, given name, family name, company
            // name and company title. If all are empty, the name is empty.
            if (contact.displayName != null && contact.displayName != "") {
                displayName = contact.displayName
            } else if (contact.givenName != null && contact.givenName != "") {
                displayName = contact.givenName
            } else if (contact.familyName != null && contact.familyName != "") {
                displayName = contact.familyName
            } else if (contact.companyName != null && contact.companyName != "") {
                displayName = contact.companyName
            } else if (contact.companyTitle != null && contact.companyTitle != "") {
                displayName = contact.companyTitle
            } else {
                displayName = ""
            }
            if (contact.phoneNumbers != null && contact.phoneNumbers.isNotEmpty()) {
                for (phoneNumber in contact.phoneNumbers) {
                    // Normalize to digits with country code: drop a "00" prefix,
                    // replace a leading "0" (or prepend when no "+") with the user's dial code
                    val isForeignMob = phoneNumber.number.startsWith("+")
                    // With dial code 44: "(020) 7946" becomes "0207946", then "44207946". "0044
                    // 20" becomes "4420". "+44 20 7946" stays "44207946" because it began with
                    // "+".
                    var mobileNumber = phoneNumber.number.replace("[^0-9]".toRegex(), "")
                    if (mobileNumber.startsWith("00"))
                        mobileNumber = mobileNumber.substring(2, mobileNumber.length)
                    else if (mobileNumber.startsWith("0"))
                        mobileNumber =
                            user.dialCode.toString() + mobileNumber.substring(1, mobileNumber.length)
                    else if (!isForeignMob)
                        mobileNumber = user.dialCode.toString() + mobileNumber

                    val userContacts = dbApp.userContactsDao().checkContactInDb(user.id, mobileNumber)

                    // A number that is absent, or stored with registeredUserId 0, is queued. A
                    // number that sits under several contacts is queued once per occurrence.
                    if (userContacts == null) {
                        mobileList.add(mobileNumber)
                        nameList.add(displayName)
                    } else if (userContacts.registeredUserId == 0L) {
                        mobileList.add(mobileNumber)
                        nameList.add(displayName)
                    }
                }
            }
        }

        pageNumber = 0
        totalPages = mobileList.size / 100
        if (mobileList.size % 100 != 0) totalPages += 1
    }

    fun syncContacts() {
        // A page is left while more than pageNumber * 100 numbers are queued. With 250 numbers,
        // pages 0, 1 and 2 are sent, and pageNumber 3 ends the sync. An empty queue ends it at
        // once.
        if (mobileList.size > (pageNumber * 100)) {
            if (user != null)
                syncContactsApi()
        } else syncCompleteListener?.onResponse()
    }

    // Sends one page of up to 100 contacts; the page number advances once the response arrives
    private fun syncContactsApi() {
        val bodyData = HashMap<String, String>()
        val startIndex = pageNumber * 100
        // For 250 numbers, page 2 covers indexes 200 until 250.
        val endIndex = if (mobileList.size > ((pageNumber + 1) * 100)) ((pageNumber + 1) * 100) else mobileList.size

        for (strIndex in startIndex until endIndex) {
            // Body keys restart at 0 on every page, so list entry 205 on page 2 is sent as
            // data[5].
            val index = strIndex - startIndex

            bodyData["data[$index][name]"] = nameList[strIndex]
            bodyData["data[$index][mobile]"] = mobileList[strIndex]
            bodyData["data[$index][type]"] = "1"
        }
        val call: Call<String> = APIClient.getClientV2().syncContacts(
            MyAppSession.locale,
            MyAppSession.deviceId,
            MyAppSession.deviceType, bodyData
        )
        APIClient.getResponse(call, currActivity, null, false, SyncContactsResponse(this))
    }
}
