/*
 * Shows the device's stored contacts inside AddParticipantsActivity so the user can pick group
 * participants, with a debounced search box and pull-to-refresh. The list, its adapter and the
 * current group participants all live on the host activity; this fragment only clears, fills and
 * flags them. At startup it first settles the READ_CONTACTS permission: a fresh grant runs a
 * contact sync and then a reload, while an existing grant reloads straight away. Every reload
 * queries the database with the current search terms and then marks contacts that are already
 * participants.
 */
package app.wm.chinatravel.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import app.wm.chinatravel.R
import app.wm.chinatravel.activities.AddParticipantsActivity
import app.wm.chinatravel.adapters.AdapterContacts
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.controller.SyncContactsAsyncTask
import app.wm.chinatravel.database.entities.UserContacts
import app.wm.chinatravel.database.listener.SyncCompleteListener
import app.wm.chinatravel.utils.MyAppPreferences
import java.util.Timer
import java.util.TimerTask

class AddParticipantsContactsFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView and read by every other method, so none of them may run before the view
     * is created.
     */
    private lateinit var currActivity: AddParticipantsActivity
    private lateinit var rootView: View
    private lateinit var dbApp: AppDatabase

    /**
     * Request code that links the permission request to its result callback.
     */
    private val PERMISSION_REQUEST_CONTACT = 32
    /**
     * Holds the pending debounced reload, if any, so it can be cancelled by the next keystroke or
     * when the view goes away.
     */
    private var timer: Timer? = null
    /**
     * Trimmed search text, read by each database reload.
     */
    private var terms = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.activity_friends, container, false)
        // Throws if the fragment is hosted by any other activity type.
        currActivity = activity as AddParticipantsActivity
        dbApp = AppDatabase.getInstance(currActivity)
        setActions()
        askForContactPermission()
        return rootView
    }

    private fun setActions() {

        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        (rootView.findViewById<RelativeLayout>(R.id.llTitle)).visibility = View.GONE
        (rootView.findViewById<RecyclerView>(R.id.recycler)).layoutManager = LinearLayoutManager(currActivity)
        // The adapter is stored on the activity and wraps the activity's list, so filling
        // contactList and then notifying is what updates the screen.
        currActivity.adapter = AdapterContacts(currActivity, currActivity.contactList)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = currActivity.adapter

        rootView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Debounce: reload the list once typing has paused
                timer = Timer()
                // Each pause of 600 ms after the last change triggers one reload; a keystroke
                // inside that window cancels it through onTextChanged.
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on a background thread, but the reload touches the
                        // adapter and views, so it is posted to the UI thread.
                        currActivity.runOnUiThread {
                            onRefresh()
                        }
                    }
                }, 600)

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The trim drops spaces and control characters at both ends, so "  li " searches
                // as "li".
                terms = charSequence.toString().trim { it <= ' ' }
                // Cancels the previous Timer before afterTextChanged creates a new one, so only
                // the newest keystroke's reload survives.
                timer?.cancel()
            }

        })


    }

    override fun onDestroyView() {
        // Stops a pending reload from firing after the views are gone.
        timer?.cancel()
        super.onDestroyView()
    }

    private fun askForContactPermission() {
        // Below Android 6 the permission is granted at install time, so the list loads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(currActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(currActivity,
                                Manifest.permission.READ_CONTACTS)) {
                    val builder = AlertDialog.Builder(currActivity)
                    builder.setTitle("Contacts access needed")
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setMessage("please confirm Contacts access")
                    // The request is sent when the dialog closes by any means, not only through
                    // OK.
                    builder.setOnDismissListener {
                        requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSION_REQUEST_CONTACT)
                    }
                    builder.show()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSION_REQUEST_CONTACT)
                }
            } else {
                // With an existing grant, the list loads from the database without running a new
                // sync.
                onRefresh()
            }
        } else {
            onRefresh()
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CONTACT) {
            // An empty result array means the request was interrupted, and it is handled as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Fresh grant: contacts are synced into the database first, and the list reloads
                // only when the sync reports completion.
                SyncContactsAsyncTask(currActivity, object : SyncCompleteListener {
                    override fun onResponse() {
                        onRefresh()
                    }
                }).execute()
            } else {
                // Without contact access this screen has nothing to show, so it is closed.
                currActivity.onBackPressed()
            }
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {

        }
    }

    override fun onRefresh() {

        // Clearing and notifying first empties the screen before the new rows are added.
        currActivity.contactList.clear()
        currActivity.adapter.notifyDataSetChanged()
        getAllContactsFromDB()
    }


    private fun getAllContactsFromDB() {
        // Throws if no user details are stored in preferences.
        val userDetails = MyAppPreferences.getInstance(currActivity).userDetails!!
        // The search terms are wrapped in % wildcards, so "li" is sent as "%li%".
        val contactsList = dbApp.userContactsDao().loadAllContacts(userDetails.id, "%" + terms + "%")
        if (contactsList != null) {
            currActivity.contactList.addAll(contactsList)
        }

        // Mark contacts that are already group participants
        if (!currActivity.groupParticipantList.isEmpty()) {
            for (participant in currActivity.groupParticipantList) {
                for (contact: UserContacts in currActivity.contactList) {

                    // A registeredUserId of 0 is matched by local id; any other value is matched
                    // by registeredUserId. For example, contact {id 5, registeredUserId 0} matches
                    // participant id 5.
                    if (contact.registeredUserId == 0L) {
                        if (participant.id == contact.id)
                            contact.isParticipant = true

                    } else {
                        if (participant.registeredUserId == contact.registeredUserId)
                            contact.isParticipant = true

                    }

                }

            }
        }



        currActivity.adapter.notifyDataSetChanged()
        // Stops the pull-to-refresh spinner, whether this reload came from a swipe, a search or
        // startup.
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
    }


}
