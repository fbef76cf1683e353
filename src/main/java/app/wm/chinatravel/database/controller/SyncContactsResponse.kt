package app.wm.chinatravel.database.controller

import app.wm.chinatravel.database.entities.UserContacts
import app.wm.chinatravel.netutils.RetrofitResponse

import com.google.gson.Gson

import java.lang.reflect.Type

import org.json.JSONObject

/**
 * Handles one page: saves its returned contacts, then asks the task for the next page.
 */
class SyncContactsResponse(val task: SyncContactsAsyncTask) : RetrofitResponse {
    override fun onResponse(response: String?) {
        if (response != null) {
            val obj = JSONObject(response.toString())
            val arrayData = obj.optJSONArray("data")
            val listType: Type = ContactListType().type

            val contacts = Gson().fromJson<ArrayList<UserContacts>>(arrayData.toString(), listType)
            ContactsSaveThread(this, contacts).run()
        }

        // Runs even when the response is null, so that page's contacts go unsaved and the upload
        // moves on. The page is saved first, so the list reloaded after the last page shows it.
        task.pageNumber += 1
        task.syncContacts()
    }
}
