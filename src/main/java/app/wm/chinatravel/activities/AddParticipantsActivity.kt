/*
 * Lets the user pick group participants from two tabs, friends and contacts, and then either
 * passes the selection on to group creation or sends it to an existing group over the socket. The
 * groupId extra sets the mode: zero means a new group, and any other value loads the current
 * participants over HTTP and flags the matching rows in contactList and friendList. On continue,
 * selected friends are merged into the selected contacts. adapter and adapterFriends are lateinit
 * and are not assigned in this class, so they must be set before a participant load or an activity
 * result calls notifyDataSetChanged on them.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterContacts
import app.wm.chinatravel.adapters.AdapterFriends
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.database.entities.UserContacts
import app.wm.chinatravel.fragments.AddParticipantsContactsFragment
import app.wm.chinatravel.fragments.AddParticipantsFriendsFragment
import app.wm.chinatravel.modal.Group
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_add_participants.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

class AddParticipantsActivity : LocalizeActivity(), View.OnClickListener {

    lateinit var adapter: AdapterContacts
    lateinit var adapterFriends: AdapterFriends
    /**
     * Zero means no existing group; onCreate and onClick both use this to choose between creating
     * a group and adding to one.
     */
    private var groupId: Long = 0
    /**
     * Sent as group_name in the socket payload, and null when the launching intent has no such
     * extra.
     */
    private var groupName: String? = null
    private lateinit var user: User
    private val currActivity: Activity = this
    /**
     * These lists are changed in place: onClick reads isSelected, getGroupParticipants sets
     * isParticipant, and onActivityResult rewrites isSelected.
     */
    var contactList: ArrayList<UserContacts> = arrayListOf()
    var friendList: ArrayList<Friends> = arrayListOf()
    /**
     * Filled from the participants response and read only inside that response handler.
     */
    var groupParticipantList: ArrayList<UserContacts> = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_participants)

        groupId = intent.getLongExtra("groupId", 0)
        groupName = intent.getStringExtra("group_name")
        // The !! throws if no user details are stored; user.id becomes the owner of merged friend
        // rows and the sender id in the socket payload.
        user = MyAppPreferences.getInstance(currActivity).userDetails!!
        setActions()
        setTabLayout()
        if (groupId != 0L) {
            getGroupParticipants()
        }
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        tvContinue.setOnClickListener(this)
    }

    private fun setTabLayout() {
        val adapter = ViewPagerAdapter(supportFragmentManager)

        // Only the contacts fragment gets the groupId bundle; the friends fragment is created
        // without arguments and is added first, so it is the first tab.
        val bundle = Bundle()
        bundle.putLong("groupId", groupId)
        val contactsFragment = AddParticipantsContactsFragment()
        contactsFragment.arguments = bundle

        val friendsFragment = AddParticipantsFriendsFragment()
        adapter.addFragment(friendsFragment, getString(R.string.friends))
        adapter.addFragment(contactsFragment, getString(R.string.contacts))

        vpParticipants.adapter = adapter

        tbParticipants.setupWithViewPager(vpParticipants)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.tvContinue -> {
                var mSelectedContactList: ArrayList<UserContacts> = arrayListOf()

                // filter copies references, so the entries are the same UserContacts objects held
                // in contactList.
                mSelectedContactList.addAll(contactList.filter { it.isSelected })

                var selectedFriendList: ArrayList<Friends> = arrayListOf()
                selectedFriendList.addAll(friendList.filter { it.isSelected })

                // A friend is skipped when any selected contact has registeredUserId equal to its
                // userId. For example, a friend with userId 7 and a selected contact with
                // registeredUserId 7 gives one entry, while a friend with userId 9 and no match is
                // turned into a new UserContacts with registeredUserId 9 and userId set to the
                // current user.
                for (friends in selectedFriendList.iterator()) {
                    var isContain = false
                    for (contacts in mSelectedContactList.iterator()) {
                        if (friends.userId == contacts.registeredUserId) {
                            isContain = true
                        }
                    }
                    if (!isContain) {
                        val userContacts = UserContacts()
                        userContacts.createdAt = friends.createdAt
                        userContacts.isParticipant = friends.isParticipant
                        userContacts.isSelected = friends.isSelected
                        userContacts.name = friends.name
                        userContacts.profileImage = friends.profileImage
                        userContacts.registeredUserId = friends.userId
                        userContacts.userId = user.id
                        mSelectedContactList.add(userContacts)
                    }
                }

                // The empty check runs after the merge, so selecting only friends is enough to
                // continue.
                if (mSelectedContactList.isEmpty()) {
                    AppUtils.showToast(currActivity, getString(R.string.participant_error), true)
                } else {
                    if (groupId == 0L) {
                        CreateGroupActivity.open(currActivity, mSelectedContactList)
                    } else {
                        addParticipants(mSelectedContactList)
                    }
                }
            }
        }
    }

    private fun getGroupParticipants() {
        val call: Call<String> = APIClient.getClientV2()
                .getGroupParticipants(MyAppSession.getLocale(), groupId)

        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // The participants come from the data array of the JSON reply and are
                        // parsed with Gson into UserContacts.
                        val jsonObject = JSONObject(response.toString()).optJSONArray("data")

                        val typeToken = object : TypeToken<ArrayList<UserContacts>>() {
                        }.type

                        var list: ArrayList<UserContacts> = Gson().fromJson<Any>(jsonObject.toString(), typeToken) as ArrayList<UserContacts>

                        groupParticipantList.addAll(list)

                        if (!groupParticipantList.isEmpty()) {
                            for (groupParticipant in groupParticipantList) {
                                if (!contactList.isEmpty()) {
                                    for (userContacts in contactList) {
                                        // Unregistered contacts (registeredUserId 0) are matched
                                        // by their own id against the participant's id, and
                                        // registered ones by registeredUserId. For example, a
                                        // contact with registeredUserId 0 and id 12 is flagged
                                        // when a participant has id 12.
                                        if (if (userContacts.registeredUserId == 0L) {
                                                    groupParticipant.id == userContacts.id
                                                } else {
                                                    groupParticipant.registeredUserId == userContacts.registeredUserId
                                                }) {
                                            userContacts.isParticipant = true
                                        }
                                    }
                                }

                                if (!friendList.isEmpty()) {
                                    for (friends in friendList) {
                                        // Friends are matched only by userId against the
                                        // participant's registeredUserId.
                                        if (friends.userId == groupParticipant.registeredUserId) {
                                            friends.isParticipant = true
                                        }
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged()
                        adapterFriends.notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun addParticipants(selectedFriendList: ArrayList<UserContacts>) {
        val jsonArray = JSONArray()
        for (userContacts in selectedFriendList) {
            val jsonObject = JSONObject()
            // Each entry carries either user_invitation_id for an unregistered contact or user_id
            // for a registered one, never both.
            if (userContacts.registeredUserId == 0L) {
                jsonObject.put("user_invitation_id", userContacts.id)
            } else {
                jsonObject.put("user_id", userContacts.registeredUserId)
            }
            jsonObject.put("name", userContacts.name)
            jsonObject.put("image", userContacts.profileImage)
            jsonArray.put(jsonObject)
        }

        val data = JSONObject()
        data.put("group_id", groupId)
        data.put("user_id", user.id)
        data.put("user_name", user.name)
        data.put("group_name", groupName)
        data.put("participants", jsonArray)

        // The event is emitted only when the socket is already connected; otherwise this call only
        // starts a connection and nothing is sent, so the user must press continue again.
        if (MyAppSession.mSocket?.connected()!!) {
            MyAppSession.mSocket?.emit("addNewParticipantInGroup", data, object : Ack {
                // Socket.IO runs ack callbacks off the main thread, which is why closing the
                // screen goes through runOnUiThread.
                override fun call(vararg os: Any?) {
                    try {
                        // The server's reply, if any, comes as the second argument
                        val response = if (os.size > 1) os[1]?.toString() else null
                        // The screen closes only when a non-null second argument arrives; with no
                        // reply it stays open.
                        if (response != null) {
                            runOnUiThread {
                                onBackPressed()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })
        } else {
            MyAppSession.mSocket?.connect()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Result code 201 returns the chosen UserContacts in a friendList extra, and 202
            // returns a finished group.
            requestCode == 101 -> when {
                resultCode == 201 -> {
                    val friendList: java.util.ArrayList<UserContacts> = data?.getSerializableExtra("friendList") as java.util.ArrayList<UserContacts>

                    for (userContacts in contactList) {
                        for (newUserContacts in friendList) {
                            // isSelected is rewritten for each candidate, and the loop stops at
                            // the first id match, so it ends true only when some returned entry
                            // has the same id. For example, returned ids [3, 5] and contact id 5
                            // give false at 3, then true at 5, then break. An empty returned list
                            // leaves every flag unchanged.
                            userContacts.isSelected = newUserContacts.id == userContacts.id
                            if (newUserContacts.id == userContacts.id)
                                break
                        }
                    }

                    for (friends in this.friendList) {
                        for (userContacts in friendList) {
                            // Same rule for friends, comparing the returned registeredUserId with
                            // the friend's userId.
                            friends.isSelected = userContacts.registeredUserId == friends.userId
                            if (userContacts.registeredUserId == friends.userId)
                                break
                        }
                    }

                    adapter.notifyDataSetChanged()
                    adapterFriends.notifyDataSetChanged()
                }
                resultCode == 202 -> {
                    // The group is passed back to whoever launched this screen with RESULT_OK
                    // before it closes.
                    val group: Group? = data?.getSerializableExtra("groupModel") as Group
                    val intent = Intent()
                    intent.putExtra("groupModel", group)
                    setResult(Activity.RESULT_OK, intent)
                    onBackPressed()
                }
            }
        }
    }

    companion object {
        /**
         * With a fragment, the launch uses startActivityForResult with code 101 so that the
         * fragment receives the result; without one, it is a plain start and no result comes back.
         * The slide transition is applied in both cases.
         */
        fun open(currActivity: Activity, fragment: Fragment?, groupId: Long, groupName: String?) {
            val intent = Intent(currActivity, AddParticipantsActivity::class.java)
            intent.putExtra("groupId", groupId)
            intent.putExtra("group_name", groupName)
            if (fragment != null)
                fragment.startActivityForResult(intent, 101)
            else
                currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
}
