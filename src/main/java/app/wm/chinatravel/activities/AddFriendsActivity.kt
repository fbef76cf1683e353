/*
 * Lists the user's contacts from the local Room database, filtered by a search term and by
 * relation, with swipe-to-refresh and a debounced search box. On startup it asks for READ_CONTACTS
 * on Android M and above. When that is granted in the dialog, it first runs
 * `SyncContactsAsyncTask` and refreshes once the sync completes. If permission is already granted,
 * or on older releases, it refreshes straight from the database without syncing. Every refresh
 * clears `friendList`, reloads it on the UI thread and stops the refresh spinner.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterContacts
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.controller.SyncContactsAsyncTask
import app.wm.chinatravel.database.entities.UserContacts
import app.wm.chinatravel.database.listener.SyncCompleteListener
import app.wm.chinatravel.utils.MyAppPreferences

import java.util.Timer
import java.util.TimerTask

class AddFriendsActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Starts this screen from any activity and applies the slide transition to the launch.
         */
        fun open(currActivity: Activity) {
            val intent = Intent(currActivity, AddFriendsActivity::class.java)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    val currActivity: Activity = this
    private lateinit var adapter: AdapterContacts
    private var friendList = ArrayList<UserContacts>()
    lateinit var dbApp: AppDatabase
    /**
     * Trimmed text of the search box; it is embedded in the LIKE pattern used by
     * `getAllContactsFromDB`.
     */
    var terms = ""
    /**
     * The pending debounce timer; it is cancelled on each text change and in `onDestroy`, so a
     * stale refresh does not fire.
     */
    var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends)
        dbApp = AppDatabase.getInstance(currActivity)
        setActions()
        // `setActions` must come first, because the permission path may call `onRefresh`, which
        // uses the lateinit adapter.
        askForContactPermission()
    }

    private fun askForContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(currActivity, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(currActivity, android.Manifest.permission.READ_CONTACTS)) {
                    val builder = AlertDialog.Builder(currActivity)
                    builder.setTitle("Contacts access needed")
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setMessage("please confirm Contacts access")
                    // The dismiss listener fires however the dialog closes, including its OK
                    // button, so the permission request is always made after the rationale.
                    builder.setOnDismissListener {
                        ActivityCompat.requestPermissions(currActivity, arrayOf(android.Manifest.permission.READ_CONTACTS),
                                PERMISSION_REQUEST_CONTACT)
                    }
                    builder.show()
                } else {
                    ActivityCompat.requestPermissions(currActivity, arrayOf(android.Manifest.permission.READ_CONTACTS), PERMISSION_REQUEST_CONTACT)
                }
            } else {
                onRefresh()
            }
        } else {
            onRefresh()
        }
    }

    /**
     * Arbitrary request code, matched again in `onRequestPermissionsResult` to recognise this
     * request.
     */
    private val PERMISSION_REQUEST_CONTACT = 32
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CONTACT) {
            // An empty result array counts as a denial. On denial, the screen simply closes via
            // `onBackPressed`.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SyncContactsAsyncTask(currActivity, object : SyncCompleteListener {
                    override fun onResponse() {
                        onRefresh()
                    }
                }).execute()
            } else {
                onBackPressed()
            }
        }
    }

    private fun setActions() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        findViewById<ImageView>(R.id.ivFriends).visibility = View.GONE
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.add_friends)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterContacts(currActivity, friendList)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            // Debounce the search: refresh 600 ms after the last change.
            override fun afterTextChanged(editable: Editable) {
                // A fresh Timer is made per edit, and `onTextChanged` has already cancelled the
                // previous one. For example, typing "a" then "b" within 600 ms cancels the first
                // schedule, so only one refresh runs, 600 ms after "b".
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's own thread. `onRefresh` touches the
                        // adapter and views, so it is posted to the UI thread.
                        currActivity.runOnUiThread {
                            onRefresh()
                        }
                    }
                }, 600)
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The trim predicate strips leading and trailing characters up to and including a
                // space, so " li " searches for "li".
                terms = charSequence.toString().trim { it <= ' ' }
                timer?.cancel()
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> onBackPressed()
        }
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    override fun onRefresh() {
        // The list is emptied and the adapter notified before reloading, so rows from an earlier
        // search never mix with the new ones.
        friendList.clear()
        adapter.notifyDataSetChanged()
        getAllContactsFromDB()
    }

    private fun getAllContactsFromDB() {
        // This throws if no user details are stored, since the query needs the current user's id.
        val currUser = MyAppPreferences.getInstance(currActivity).userDetails!!
        // Wrapping the term in percent signs gives a substring LIKE match; for example, "li"
        // becomes "%li%". A null result from the DAO leaves the list empty.
        dbApp.userContactsDao().loadAllContacts(currUser.id, "%$terms%")?.let {
            // Only rows whose relation is below 2 are shown.
            for (c in it.filter { it.relation < 2 }) {
                friendList.add(c)
            }
        }
        adapter.notifyDataSetChanged()
        // Clears the swipe spinner on every load path, including refreshes started by search or
        // permission rather than by swiping.
        findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
    }
}
