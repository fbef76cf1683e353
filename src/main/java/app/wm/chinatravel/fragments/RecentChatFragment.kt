/*
 * Shows two lists that are filled from a REST call and kept current by socket events: a horizontal
 * list of online friends and a vertical list of recent conversations. onCreateView hands both
 * ArrayLists to their adapters and then registers four socket listeners. The first load runs at
 * once if the socket is already connected, and otherwise when it connects. Online and offline
 * events add or remove active friends and flip isOnline on conversations. New-message events store
 * the chat, decide on a notification, merge the message into its conversation, recount unread
 * messages and re-sort. List changes run on the UI thread and end with notifyDataSetChanged.
 * onDestroy detaches the listeners.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.wm.chinatravel.Fcm.FCMMessageReceiveService
import app.wm.chinatravel.R
import app.wm.chinatravel.activities.FriendsActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.adapters.AdapterActiveFriends
import app.wm.chinatravel.adapters.AdapterRecentConnectedUser
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.controller.AppDBController
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.modal.ChatBody
import app.wm.chinatravel.modal.RecentConnectedUsers
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_recent_chat.view.*
import org.json.JSONException
import org.json.JSONObject

class RecentChatFragment : Fragment() {
    lateinit var rootView: View
    lateinit var currActivity: Activity
    /**
     * Handed to AdapterActiveFriends in setActions and afterwards only changed in place with
     * clear, add, addAll and remove, never reassigned.
     */
    var activeFriendList = ArrayList<RecentConnectedUsers>()
    /**
     * Backs AdapterRecentConnectedUser and follows the same in-place rule; handlers re-sort it
     * newest first after each new message.
     */
    var recentConnectedUserList = ArrayList<RecentConnectedUsers>()
    lateinit var user: User
    lateinit var adapterActiveFriends: AdapterActiveFriends
    lateinit var adapterRecentConnectedUser: AdapterRecentConnectedUser
    /**
     * Rewritten by each getRecentConnectedUsers call; true when either the mobile or the wifi
     * network reports CONNECTED.
     */
    var connected: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_recent_chat, container, false)

        // Throws if the fragment is not attached; every listener later uses this stored activity,
        // even when it runs after the fragment has moved on.
        currActivity = activity!!

        // A stored user is required here; its id is used for the unread counts in onResume and
        // receiveNewMessage.
        user = MyAppPreferences.getInstance(currActivity).userDetails!!

        // The adapters must exist before the listeners are registered, because every listener ends
        // in a notifyDataSetChanged call on these lateinit adapters.
        setActions()

        // The listeners are attached here; the list loads on connect (or now, when connected).
        MyAppSession.mSocket?.let {
            it.on(Socket.EVENT_CONNECT, onConnected)
            it.on("loggedInUser", userOnlineListener)
            it.on("loggedOutUser", userOfflineListener)
            it.on("newMessageForUser", receiveNewMessage)
            // An already connected socket will not raise EVENT_CONNECT for this registration, so
            // the list loads directly; otherwise connect() leads to onConnected, which loads it.
            if (it.connected()) getRecentConnectedUsers() else it.connect()
        }

        return rootView
    }

    private fun setActions() {
        rootView.rvOnlineFriends.layoutManager =
            LinearLayoutManager(currActivity, LinearLayoutManager.HORIZONTAL, false)
        adapterActiveFriends = AdapterActiveFriends(currActivity, activeFriendList)
        rootView.rvOnlineFriends.adapter = adapterActiveFriends

        rootView.rvRecent.layoutManager =
            LinearLayoutManager(currActivity, LinearLayoutManager.VERTICAL, false)
        adapterRecentConnectedUser =
            AdapterRecentConnectedUser(currActivity, recentConnectedUserList)
        rootView.rvRecent.adapter = adapterRecentConnectedUser

        rootView.btnChat.setOnClickListener {
            // btnChat and btnMore open the same screen with the same argument.
            FriendsActivity.open(currActivity, 4)
        }

        rootView.btnMore.setOnClickListener {
            FriendsActivity.open(currActivity, 4)
        }
    }

    /**
     * Only empties the active list; it is refilled from the REST response in
     * getRecentConnectedUsers.
     */
    private fun getActiveUsers() {
        activeFriendList.clear()
    }

    /**
     * Runs on the UI thread before touching the lists or adapters, because the socket delivers
     * events off the main thread.
     */
    private val onConnected = Emitter.Listener {
        currActivity.runOnUiThread {
            getActiveUsers()
            getRecentConnectedUsers()
        }
    }

    private fun getRecentConnectedUsers() {
        val connectivityManager =
            currActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // getNetworkInfo can return null, and the safe call then makes that comparison false; when
        // neither network is connected nothing loads and both lists keep their content.
        connected =
            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state == NetworkInfo.State.CONNECTED || connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI
            )?.state == NetworkInfo.State.CONNECTED
        if (connected) {
            // The device id is saved in the session first because getDeviceId() supplies it to the
            // request on the next line.
            val android_id: String = Settings.Secure.getString(
                currActivity.contentResolver, Settings.Secure.ANDROID_ID
            )
            MyAppSession.setDeviceId(android_id)
            val apiCall = APIClient.getClientV3().getRecentConnectedUser(
                MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType()
            )
            APIClient.getResponse(apiCall, currActivity, null, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        try {
                            val responseObject = JSONObject(response.toString())
                            val typeChatUserList =
                                object : TypeToken<ArrayList<RecentConnectedUsers>>() {}.type

                            // The "data" field is parsed as a list of RecentConnectedUsers; a
                            // missing or empty list leads to the no-chat layout below.
                            val list: ArrayList<RecentConnectedUsers>? = Gson().fromJson(
                                responseObject.optString("data"), typeChatUserList
                            )
                            currActivity.runOnUiThread {
                                recentConnectedUserList.clear()
                                activeFriendList.clear() // a second load (connect event and connected check) would double it
                                if (list != null && list.size > 0) {
                                    rootView.llNoChat.visibility = View.GONE
                                    rootView.llChat.visibility = View.VISIBLE
                                    recentConnectedUserList.addAll(list)
                                    // Both lists are filled from the same response, so at first
                                    // the active row holds one entry per recent conversation.
                                    activeFriendList.addAll(list)
                                } else {
                                    rootView.llNoChat.visibility = View.VISIBLE
                                    rootView.llChat.visibility = View.GONE
                                }
                                adapterRecentConnectedUser.notifyDataSetChanged()
                                adapterActiveFriends.notifyDataSetChanged()
                            }
                        } catch (e: Exception) {
                            // A parse failure is only logged; the lists and layouts stay as they
                            // were.
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    }

    /** this listener is working in recent chat and highlighting the item in online circles  **/
    private val userOnlineListener = Emitter.Listener {
        try {
            // The payload is the first event argument as text; an event without arguments is
            // ignored.
            val data = if (it.isNotEmpty()) it[0]?.toString() else null
            if (data != null) {
                val onlineCustomer = Gson().fromJson(data, RecentConnectedUsers::class.java)
                if (onlineCustomer != null) {
                    val onlineCustomerId = AppUtils.convertNullToEmpty(onlineCustomer.id)
                    // This user's own login event is skipped.
                    if (onlineCustomerId != MyAppSession.socketUserId) {
                        // The friend ids are read on a separate thread; the list changes and the
                        // adapter refresh go back to the UI thread.
                        Thread {
                            val myFriendIds =
                                MyAppPreferences.getInstance(currActivity).friendIds
                            // Only users whose id is in the stored friend ids are shown. The id
                            // must be numeric for toLong to succeed.
                            if (myFriendIds != null && myFriendIds.isNotEmpty() && (myFriendIds.contains(
                                    onlineCustomer.id.toLong()
                                ))
                            ) {
                                currActivity.runOnUiThread {
                                    // Checks by id, so repeated login events for one friend add a
                                    // single entry.
                                    if (activeFriendList.none { it.id == onlineCustomerId })
                                        activeFriendList.add(onlineCustomer)

                                    //mark online also in recent chats
                                    recentConnectedUserList.filter { it.sender?.customerId == onlineCustomerId || it.receiver?.customerId == onlineCustomerId }
                                        .forEach { it.isOnline = true }
                                    // Both adapters are refreshed because the change can touch the
                                    // active row and the isOnline flags of conversations.
                                    adapterActiveFriends.notifyDataSetChanged()
                                    adapterRecentConnectedUser.notifyDataSetChanged()
                                }
                            }
                        }.start()
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Parses the payload as Friends and matches by its customerId. This runs entirely on the UI
     * thread, and any exception is logged.
     */
    private val userOfflineListener = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val data = if (it.isNotEmpty()) it[0]?.toString() else null
                if (data != null) {
                    val offlineCustomer = Gson().fromJson(data, Friends::class.java)
                    if (offlineCustomer != null) {
                        val offlineCustomerId = AppUtils.convertNullToEmpty(offlineCustomer.customerId)
                        // filter first builds a separate list, so removing from activeFriendList
                        // does not change the collection being iterated.
                        activeFriendList.filter { it.id == offlineCustomerId }
                            .forEach { activeFriendList.remove(it) }
                        //mark offline also in recent chats
                        recentConnectedUserList.filter { it.sender?.customerId == offlineCustomerId || it.receiver?.customerId == offlineCustomerId }
                            .forEach { it.isOnline = false }
                        adapterRecentConnectedUser.notifyDataSetChanged()
                        adapterActiveFriends.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Recounts unread messages for each conversation from the local database, using this user's id
     * and both participant ids. A missing participant id is passed as an empty string.
     */
    override fun onResume() {
        super.onResume()
        // refresh unread counts of the recent chats
        for (i in recentConnectedUserList) {
            i.unreadCount =
                AppDatabase.getInstance(currActivity).chatMessageDao().countRecentUnreadMessage(
                    user.id, i.sender?.customerId ?: "", i.receiver?.customerId ?: ""
                )
        }
        adapterRecentConnectedUser.notifyDataSetChanged()
    }

    /**
     * The listeners are removed from the shared session socket so it no longer calls into this
     * fragment; the socket itself stays connected.
     */
    override fun onDestroy() {
        super.onDestroy()
        MyAppSession.mSocket?.off("loggedInUser", userOnlineListener)
        MyAppSession.mSocket?.off("loggedOutUser", userOfflineListener)
        MyAppSession.mSocket?.off("newMessageForUser", receiveNewMessage)
        MyAppSession.mSocket?.off(Socket.EVENT_CONNECT, onConnected)
    }

    /**
     * Sorts newest first because t2 is compared with t1: entries created at 10:00 and 10:05 end up
     * as 10:05, then 10:00. Each entry needs a body whose createdAt parses with
     * serverChatUTCDateTimeFormat.
     */
    internal fun sortRecentConnectedUsers() {
        recentConnectedUserList.sortWith(Comparator { t1, t2 ->
            AppUtils.serverChatUTCDateTimeFormat.parse(t2.body!!.createdAt).compareTo(
                AppUtils.serverChatUTCDateTimeFormat.parse(t1.body!!.createdAt)
            )
        })
        adapterRecentConnectedUser.notifyDataSetChanged()
    }

    /**
     * Handles a message sent to or by this user. It stores the message, decides on a notification,
     * merges it into recentConnectedUserList, recounts unread messages and re-sorts.
     */
    private var receiveNewMessage = Emitter.Listener {
        currActivity.runOnUiThread {
            try {
                val data = if (it.isNotEmpty()) it[0]?.toString() else null
                if (data != null) {
                    val resultData = Gson().fromJson(data, Chat::class.java)

                    // read is set to 1 when this user sent the message, or when the friend open in
                    // the current conversation is the sender or the receiver; otherwise it keeps
                    // its parsed value.
                    if (resultData.sender?.customerId != MyAppSession.socketUserId) {
                        if (MyAppSession.currentRecentFriendId != resultData.sender?.customerId) {
                            if (MyAppSession.currentRecentFriendId == resultData.receiver?.customerId)
                                resultData.read = 1
                        } else
                            resultData.read = 1
                    } else
                        resultData.read = 1

                    // The chat is stored before the unread recount below, which queries the
                    // database for each conversation.
                    AppDBController.insertRecentChat(currActivity, resultData)
                    (currActivity as HomeActivity).updateChatCount()

                    /** for notification **/
                    //check if user is in chat screen then no need to show notification also
                    if (resultData.sender?.customerId != MyAppSession.socketUserId) {
                        // While HomeActivity is not resumed, a notification is shown unless the
                        // open conversation involves the sender or the receiver. While it is
                        // resumed, one is shown only when the chat pager is not on page 2.
                        if (!(currActivity as HomeActivity).isResume) {
                            if (!(MyAppSession.currentRecentFriendId == resultData.sender?.customerId || MyAppSession.currentRecentFriendId == resultData.receiver?.customerId))
                                FCMMessageReceiveService().sendSimpleNotification(
                                    currActivity,
                                    "${resultData.sender?.name} ${currActivity.getString(R.string.sent_new_message)}",
                                    resultData.message!!, data
                                )
                        } else {
                            // The cast requires this fragment to be hosted inside ChatFragment.
                            val viewPager = (parentFragment as ChatFragment).rootView
                                .findViewById<ViewPager>(R.id.chatPager)
                            if (viewPager.currentItem != 2) {
                                FCMMessageReceiveService().sendSimpleNotification(
                                    currActivity,
                                    "${resultData.sender?.name} ${currActivity.getString(R.string.sent_new_message)}",
                                    resultData.message!!, data
                                )
                            }
                        }
                    }

                    // Find the existing entry for this conversation. If the entry's last message
                    // was not sent by this user, the friend is its sender; otherwise the friend is
                    // its receiver. The entry matches when the new message's friend (its receiver
                    // if this user sent it, otherwise its sendBy) equals that friend id.
                    var isAlreadyInit = false
                    // For example, if this user is 7 and sends to 9, msgFriendId is 9. If 9 sends
                    // to 7, sendBy gives 9 as well, so both directions match one conversation.
                    val msgFriendId = if (resultData.sendBy == MyAppSession.socketUserId) resultData.receiver?.customerId else resultData.sendBy
                    for (i in recentConnectedUserList)
                        if (i.body?.sendBy != MyAppSession.socketUserId) {
                            // Entries must carry sender, receiver and body here, or the non-null
                            // assertions throw.
                            val friendId = i.sender!!.customerId
                            if (msgFriendId == friendId) {
                                i.body!!.message = resultData.message
                                i.body!!.createdAt = resultData.createdAt
                                isAlreadyInit = true
                            }
                        } else {
                            val friendId = i.receiver!!.customerId
                            if (msgFriendId == friendId) {
                                i.body!!.message = resultData.message
                                i.body!!.createdAt = resultData.createdAt
                                isAlreadyInit = true
                            }
                        }
                    // With no matching entry, a new conversation is added, marked online, and the
                    // chat layout replaces the empty view.
                    if (!isAlreadyInit) {
                        val body = ChatBody()
                        body.createdAt = resultData.createdAt
                        body.sendBy = resultData.sendBy
                        body.message = resultData.message
                        val user = RecentConnectedUsers()
                        user.body = body
                        user.isOnline = true
                        user.sender = resultData.sender
                        user.receiver = resultData.receiver
                        recentConnectedUserList.add(user)
                        rootView.llNoChat.visibility = View.GONE
                        rootView.llChat.visibility = View.VISIBLE
                    }

                    // Every conversation is recounted, not only the one just updated, using the
                    // outer user's id rather than the local user built above.
                    recentConnectedUserList.forEach {
                        it.unreadCount =
                            AppDatabase.getInstance(currActivity).chatMessageDao()
                                .countRecentUnreadMessage(user.id, it.sender?.customerId ?: "", it.receiver?.customerId ?: "")
                    }

                    // Re-sorting moves the conversation that just changed to the top, because its
                    // createdAt is now the newest.
                    sortRecentConnectedUsers()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
