/*
 * Shows the signed-in user's chat groups in a paged list with pull-to-refresh, and keeps that list
 * current from socket events. onCreateView builds the RecyclerView and adapter over groupList,
 * loads page 1 through onRefresh, installs a scroll listener that asks for more pages, and
 * registers one listener per socket event; onDestroy unregisters the same listener instances. Each
 * socket listener wraps its payload in a Runnable posted to the UI thread, and that Runnable edits
 * the matching groupList entries and then notifies the adapter. Results from started activities
 * arrive through onActivityResult: code 101 adds a returned group, and code 201 removes one by id.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.Fcm.FCMMessageReceiveService
import app.wm.chinatravel.R
import app.wm.chinatravel.activities.AddParticipantsActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.adapters.AdapterGroups
import app.wm.chinatravel.custom_ui.NonSwipableViewPager
import app.wm.chinatravel.database.controller.AppDBController
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.modal.Group
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Serves as its own click listener and refresh listener; setActions wires both to views in the
 * inflated layout.
 */
class GroupChatFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    internal lateinit var currActivity: Activity
    internal lateinit var adapter: AdapterGroups
    /**
     * The same list instance is handed to AdapterGroups, so the adapter draws whatever is stored
     * here; each change below is followed by a notify call on the adapter.
     */
    internal var groupList = ArrayList<Group>()
    internal lateinit var user: User
    private lateinit var rootView: View
    /**
     * The group count the server reported with the last accepted page. The load-more listener
     * stops asking for pages once groupList.size reaches it. onRefresh sets it to 0, which blocks
     * any page 2 request until page 1's total has arrived.
     */
    private var totalCount: Int = 0
    /**
     * The page is 1-based. Page 1 replaces the list and shows the pull-to-refresh spinner; any
     * higher page appends to the list and shows the load_more footer instead.
     */
    private var page = 1
    /**
     * Set while a request is in flight. The scroll listener checks it, so only one load-more
     * request runs at a time.
     */
    private var isLoading = false
    /**
     * Incremented for each request. A response whose id no longer matches belongs to a request
     * that was superseded, for example a refresh started while page 3 was loading, and it is
     * dropped before it can touch groupList.
     */
    private var latestRequestId = 0
    /**
     * The listeners are kept in fields so that onDestroy can pass these exact instances to off().
     * Socket callbacks can arrive off the main thread, so each one reposts its work through
     * runOnUiThread.
     */
    private val receiveGroupName = Emitter.Listener { args -> currActivity.runOnUiThread(GroupNameTask(args)) }
    private val receiveGroupImage = Emitter.Listener { args -> currActivity.runOnUiThread(GroupImageTask(args)) }
    private val receiveNewParticipants = Emitter.Listener { args -> currActivity.runOnUiThread(NewParticipantsTask(args)) }
    private val receiveNewMessage = Emitter.Listener { args -> currActivity.runOnUiThread(NewMessageTask(args)) }
    private val groupLeaveByParticipant = Emitter.Listener { args -> currActivity.runOnUiThread(GroupLeaveTask(args)) }
    private val participantRemovedFromGroup = Emitter.Listener { args -> currActivity.runOnUiThread(ParticipantRemovedTask(args)) }
    private val addedNewGroupAdmin = Emitter.Listener { args -> currActivity.runOnUiThread(AddedNewGroupAdminTask(args)) }
    private val groupAdminRemoved = Emitter.Listener { args -> currActivity.runOnUiThread(GroupAdminRemovedTask(args)) }
    private val groupFavoriteUpdate = Emitter.Listener { args -> currActivity.runOnUiThread(GroupFavoriteUpdateTask(args)) }
    private val newGroupCreated = Emitter.Listener { args -> currActivity.runOnUiThread(NewGroupCreatedTask(args)) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_group, container, false)
        currActivity = activity!!
        // The stored user's id is used later to filter incoming messages and new-group events; if
        // no user is stored, the !! throws here.
        user = MyAppPreferences.getInstance(currActivity).userDetails!!
        // setActions must run first: onRefresh calls notifyDataSetChanged on the lateinit adapter
        // created there, and setLoadMoreListener casts the layout manager that setActions
        // installs.
        setActions()
        onRefresh()
        setLoadMoreListener()

        // Listeners are registered only if a socket already exists at this point; otherwise this
        // view gets no live updates.
        if (MyAppSession.mSocket != null) {
            MyAppSession.mSocket!!.on("groupNameUpdated", receiveGroupName)
            MyAppSession.mSocket!!.on("groupImageUpdated", receiveGroupImage)
            MyAppSession.mSocket!!.on("newParticipantInGroup", receiveNewParticipants)
            MyAppSession.mSocket!!.on("newGroupMessage", receiveNewMessage)
            MyAppSession.mSocket!!.on("groupLeaveByParticipant", groupLeaveByParticipant)
            MyAppSession.mSocket!!.on("participantRemovedFromGroup", participantRemovedFromGroup)
            MyAppSession.mSocket!!.on("addedNewGroupAdmin", addedNewGroupAdmin)
            MyAppSession.mSocket!!.on("groupAdminRemoved", groupAdminRemoved)
            MyAppSession.mSocket!!.on("groupFavoriteUpdate", groupFavoriteUpdate)
            MyAppSession.mSocket!!.on("newGroupCreated", newGroupCreated)

            // The connection is opened after every handler is registered, so events that arrive
            // right after connecting find their listeners.
            if (!MyAppSession.mSocket!!.connected())
                MyAppSession.mSocket!!.connect()
        }

        return rootView
    }

    private fun setActions() {
        rootView.findViewById<LinearLayout>(R.id.llCreateGroup).setOnClickListener(this)
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(currActivity)
        // The adapter is given this fragment as well as the list, so it can call back into members
        // such as getParticipants.
        adapter = AdapterGroups(currActivity, this, groupList)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llCreateGroup -> AddParticipantsActivity.open(currActivity, this, 0, null)
        }
    }

    /**
     * Loads the current page. The page value at request time decides which indicator is shown, and
     * the callback hides that same indicator.
     */
    private fun getGroups() {
        if (page == 1)
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        else
            rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE

        isLoading = true
        // Both values are captured so the callback can hide the indicator it actually showed even
        // if page has changed since, and can tell whether a newer request has started.
        val requestPage = page
        val requestId = ++latestRequestId
        val response = APIClient.getClientV2().getGroups(MyAppSession.locale, page)
        // If getResponse returns false, no callback is relied on: the block below hides the
        // indicator and clears isLoading itself.
        if (!APIClient.getResponse(response, currActivity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // The indicator is hidden before the staleness check, so a superseded
                        // response still removes what its own request displayed.
                        if (requestPage == 1)
                            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        else
                            rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE

                        // On a stale response isLoading is left untouched, because the newer
                        // request that set it is still running.
                        if (requestId != latestRequestId)
                            return
                        isLoading = false
                        if (response != null) {
                            try {
                                // The expected shape is {"data": {"data": [groups], "total": n}}.
                                // If either key is missing, a NullPointerException follows and is
                                // caught below, and the list is left as it was.
                                val jsonObject = JSONObject(response.toString()).optJSONObject("data")
                                val array = jsonObject.optJSONArray("data")
                                totalCount = jsonObject.optInt("total")

                                val type = object : TypeToken<ArrayList<Group>>() {
                                }.type
                                val arrayList = Gson().fromJson<ArrayList<Group>>(array.toString(), type)
                                // Page 1 replaces the contents and later pages append. For
                                // example, with a total of 25 and pages of 10, the list holds 10,
                                // then 20, then 25 items, and then load-more stops.
                                if (page == 1)
                                    groupList.clear()

                                groupList.addAll(arrayList)
                                adapter.notifyDataSetChanged()
                                checkSize()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }
                })) {
            if (page == 1)
                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            else
                rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE

            isLoading = false
        }
    }


    /**
     * Shows the empty-state panel with the no_group text when the list is empty and hides it
     * otherwise. It is called after a page loads and after insertions, but not after every
     * removal.
     */
    fun checkSize() {
        if (groupList.size > 0)
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
        else {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.no_group)
        }
    }

    /**
     * Resets the paging state and empties the visible list before loading page 1.
     * SwipeRefreshLayout calls this on a pull, and onCreateView calls it for the first load. With
     * totalCount at 0, the check groupList.size < totalCount stays false until a fresh total
     * arrives.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        groupList.clear()
        adapter.notifyDataSetChanged()
        getGroups()
    }

    /**
     * The listener's own page argument is ignored; paging follows this fragment's page field. For
     * example, with a total of 23, 20 groups held and no request running, page goes from 1 to 2
     * and getGroups appends the rest.
     */
    private fun setLoadMoreListener() {
        rootView.findViewById<RecyclerView>(R.id.recycler).setOnScrollListener(object : EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading && groupList.size < totalCount) {
                    this@GroupChatFragment.page += 1
                    getGroups()
                }
            }
        })
    }

    /**
     * Fetches page 1 of the group's participants, stores the server's participant total on the
     * group, keeps a short preview list, and redraws the row at the position passed in. The row is
     * not looked up again, so that position must still belong to the group when the response
     * arrives.
     */
    internal fun getParticipants(group: Group, position: Int) {
        val response = APIClient.getClientV2().getParticipants(MyAppSession.locale, group.id, 1)
        APIClient.getResponse(response, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response.toString()).optJSONObject("data")
                        val array = jsonObject.optJSONArray("data")
                        val total = jsonObject.optInt("total")

                        val type = object : TypeToken<ArrayList<Friends>>() {

                        }.type
                        val arrayList = Gson().fromJson<ArrayList<Friends>>(array.toString(), type)
                        group.totalParticipants = total
                        // Only the first three participants are kept for the list preview
                        group.participants = arrayList.filterIndexed { index, _ -> index < 3 }.toMutableList()
                        adapter.notifyItemChanged(position)
                        checkSize()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 101 returns a newly made group in the "groupModel" extra. If data is null or the
        // extra is missing, the cast throws.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val model = data?.getSerializableExtra("groupModel") as Group
            var isExists = false
            groupList.run {
                // The labelled run lets return@loop leave the forEach at the first group with the
                // same id, so a group already in the list is not added twice.
                run loop@{
                    forEach {
                        if (it.id == model.id) {
                            isExists = true
                            return@loop
                        }
                    }
                }

                // A group returned here is marked as admin-owned and creator-owned by this user,
                // then inserted at the top.
                if (!isExists) {
                    model.isAdmin = 1
                    model.isGroupCreator = 1
                    add(0, model)
                    adapter.notifyItemInserted(0)
                    checkSize()
                }
            }
        } else if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
            // The id defaults to 0 if the extra is absent. If data is null, groupId is null and no
            // index matches; index -1 removes nothing.
            val groupId = data?.getLongExtra("groupId", 0)
            val index = groupList.indexOfFirst { groupId != null && it.id == groupId }
            if (index >= 0) {
                groupList.removeAt(index)
                adapter.notifyItemRemoved(index)
            }
        }
    }

    /**
     * Applies a group_name change to every group whose id equals the payload's group_id.
     */
    private inner class GroupNameTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                // An empty argument array or a null first argument yields no data, and the event
                // is ignored. Every task below starts with this same guard.
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {
                    // The task already runs on the UI thread, so this inner runOnUiThread executes
                    // its block immediately, inside the surrounding try.
                    currActivity.runOnUiThread {
                        val jsonObject = JSONObject(data)
                        // filter builds a separate list of matches, so indexOf finds each match's
                        // current position in groupList for the redraw.
                        groupList.filter { it.id == jsonObject.optLong("group_id") }.forEach {
                            val groupName = jsonObject.optString("group_name")
                            it.groupName = groupName
                            adapter.notifyItemChanged(groupList.indexOf(it))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same flow as GroupNameTask, but it copies the payload's group_image into the matching
     * group's coverImage.
     */
    private inner class GroupImageTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {
                    currActivity.runOnUiThread {
                        val jsonObject = JSONObject(data)
                        groupList.filter { it.id == jsonObject.optLong("group_id") }.forEach {
                            val coverImage = jsonObject.optString("group_image")
                            it.coverImage = coverImage
                            adapter.notifyItemChanged(groupList.indexOf(it))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The "participants" field holds a JSON array string of new members. They are placed at the
     * front of the group's preview list, and the total grows by their count. For example, a total
     * of 5 plus 2 new members gives 7.
     */
    private inner class NewParticipantsTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {
                    val jsonObject = JSONObject(data)
                    val type = object : TypeToken<ArrayList<Friends>>() {

                    }.type
                    val arrayList = Gson().fromJson<ArrayList<Friends>>(jsonObject.optString("participants"), type)

                    groupList.withIndex().filter { (_, group) -> group.id == jsonObject.optLong("group_id") }.forEach { (index, group) ->
                        (group.participants as ArrayList<Friends>).addAll(0, arrayList)
                        group.totalParticipants += arrayList.size
                        adapter.notifyItemChanged(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles a group message. It is stored and counted only if the current user's id is among the
     * message's participants. A notification is posted only for messages from others, and the
     * group row moves to the top with its lastMessage updated.
     */
    private inner class NewMessageTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {

                    val chat = Gson().fromJson(data.toString(), Chat::class.java)
                    if (chat.participants != null && chat.participants!!.contains(user.id)) {
                        // A message counts as already read if this user sent it or if its group is
                        // the one open right now (MyAppSession.currentGroupId). The sender id is a
                        // string, so it is compared with user.id as text.
                        if (chat.sender?.customerId == user.id.toString() || chat.groupId == MyAppSession.currentGroupId)
                            chat.read = 1

                        // The message is stored before updateChatCount runs, so the count can
                        // include it. The host activity is assumed to be HomeActivity.
                        AppDBController.insertGroupChat(currActivity, chat)
                        (currActivity as HomeActivity).updateChatCount()

                        if (chat.sender?.customerId != user.id.toString()) {
                            val groupName = if (chat.groupName != null) chat.groupName else ""
                            // If HomeActivity is not resumed, notify unless this group is the one
                            // open. If it is resumed, notify unless the main pager shows page 2
                            // and the chat pager inside ChatFragment shows page 1.
                            if (!(currActivity as HomeActivity).isResume) {
                                if (MyAppSession.currentGroupId != chat.groupId) {
                                    FCMMessageReceiveService().sendSimpleNotification(currActivity, "${currActivity.getString(R.string.new_message_in_group)} $groupName", chat.message!!, data)
                                }
                            } else {
                                val viewPager = currActivity.findViewById<NonSwipableViewPager>(R.id.viewpager)
                                if (viewPager.currentItem != 2) {
                                    FCMMessageReceiveService().sendSimpleNotification(currActivity, "${currActivity.getString(R.string.new_message_in_group)} $groupName", chat.message!!, data)
                                } else {
                                    val view = (parentFragment as ChatFragment).rootView
                                    val pager = view.findViewById<ViewPager>(R.id.chatPager)
                                    if (pager.currentItem != 1) {
                                        FCMMessageReceiveService().sendSimpleNotification(currActivity, "${currActivity.getString(R.string.new_message_in_group)} $groupName", chat.message!!, data)
                                    }
                                }
                            }
                        }

                        // Groups marked isDeleted are skipped, so a group the user has left
                        // neither gets the new lastMessage nor moves.
                        groupList.filter { chat.groupId == it.id && it.isDeleted == 0 }.forEach {
                            it.lastMessage = chat
                            it.lastMessage?.name = chat.sender.name
                            it.lastMessage?.profileImage = chat.sender.profileImage
                            // Iteration runs over the filtered copy, so removing the group and
                            // reinserting it at index 0 is safe while looping. Every position
                            // shifts, which is why the whole adapter is refreshed.
                            groupList.remove(it)
                            groupList.add(0, it)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles a member leaving: it lowers the participant count and, if the leaver was an admin,
     * the admin count. If the leaving membership (chat_group_user_id) is this user's own, the
     * group is marked deleted and, when the leaver was an admin, it loses admin status. The
     * preview is then fetched again.
     */
    private inner class GroupLeaveTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {

                    val jsonObject = JSONObject(data)

                    groupList.withIndex().filter { (_, group) -> group.id == jsonObject.optLong("group_id") }.forEach { (index, group) ->
                        group.totalParticipants--
                        if (jsonObject.optInt("is_admin") == 1)
                            group.totalAdmins--
                        if (group.groupParticipantId == jsonObject.optLong("chat_group_user_id")) {
                            group.isDeleted = 1
                            if (jsonObject.optInt("is_admin") == 1) {
                                group.isAdmin = 0
                            }
                            adapter.notifyItemChanged(index)
                        }
                        // This runs for every matching group, whether or not the leaver was this
                        // user, so the three-member preview is rebuilt from the server.
                        getParticipants(group, index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Handles a member being removed. Here the membership is matched by participant_id, and the
     * preview is replaced directly from the payload's new_participants instead of being fetched
     * again.
     */
    private inner class ParticipantRemovedTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {

                    val jsonObject = JSONObject(data)

                    groupList.withIndex().filter { (_, group) -> group.id == jsonObject.optLong("group_id") }.forEach { (index, group) ->
                        group.totalParticipants -= 1
                        if (jsonObject.optInt("is_admin") == 1)
                            group.totalAdmins--
                        if (jsonObject.optLong("participant_id") == group.groupParticipantId) {
                            // When this user was the one removed, admin status is cleared whatever
                            // is_admin says.
                            group.isDeleted = 1
                            group.isAdmin = 0
                        }
                        val type = object : TypeToken<ArrayList<Friends>>() {

                        }.type
                        group.participants = Gson().fromJson<ArrayList<Friends>>(jsonObject.optString("new_participants"), type)
                        adapter.notifyItemChanged(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles a promotion to admin: the admin count rises by one. If chat_group_user_id is this
     * user's membership, the user becomes admin, and any preview participant with that id is
     * flagged as admin too.
     */
    private inner class AddedNewGroupAdminTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {

                    val jsonObject = JSONObject(data)

                    groupList.withIndex().filter { (_, group) -> jsonObject.optLong("group_id") == group.id }.forEach { (index, group) ->
                        group.totalAdmins += 1
                        if (group.groupParticipantId == jsonObject.optLong("chat_group_user_id")) {
                            group.isAdmin = 1
                        }
                        // The same payload id is compared both with the group's groupParticipantId
                        // and with each preview participant's id.
                        group.participants.filter { it.id == jsonObject.optLong("chat_group_user_id") }.forEach {
                            it.isAdmin = 1
                        }
                        adapter.notifyItemChanged(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Mirror of AddedNewGroupAdminTask: it lowers the admin count and clears the admin flag on
     * this user's membership and on the matching preview participant.
     */
    private inner class GroupAdminRemovedTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {

                    val jsonObject = JSONObject(data)

                    groupList.withIndex().filter { (_, group) -> jsonObject.optLong("group_id") == group.id }.forEach { (index, group) ->
                        group.totalAdmins -= 1
                        if (group.groupParticipantId == jsonObject.optLong("chat_group_user_id")) {
                            group.isAdmin = 0
                        }
                        group.participants.filter { it.id == jsonObject.optLong("chat_group_user_id") }.forEach {
                            it.isAdmin = 0
                        }
                        adapter.notifyItemChanged(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles a favorite change. It applies only when both the group id and the membership id
     * match this user's entry, so changes made by other members leave this list alone.
     */
    private inner class GroupFavoriteUpdateTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {

                    val jsonObject = JSONObject(data)

                    groupList.withIndex().filter { (_, group) -> jsonObject.optLong("group_id") == group.id && jsonObject.optLong("chat_group_user_id") == group.groupParticipantId }.forEach { (index, group) ->
                        group.isFavorite = jsonObject.optInt("action")
                        adapter.notifyItemChanged(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles a new group. It is added only when the payload's userId is this user and no group
     * with the same id is already listed, for example one already inserted by the code 101 path.
     */
    private inner class NewGroupCreatedTask(private val args: Array<out Any?>) : Runnable {
        override fun run() {
            try {
                val data = if (args.isEmpty()) null else args[0]?.toString()
                if (data != null) {
                    val newGroup = Gson().fromJson(data, Group::class.java)
                    if (newGroup.userId == user.id) {
                        var isExists = false
                        groupList.run {
                            run loop@{
                                forEach {
                                    if (it.id == newGroup.id) {
                                        isExists = true
                                        return@loop
                                    }
                                }
                            }

                            if (!isExists) {
                                // Admin and creator flags are set only when this user created the
                                // group; otherwise the parsed values are kept.
                                if (newGroup.createdBy == user.id) {
                                    newGroup.isAdmin = 1
                                    newGroup.isGroupCreator = 1
                                }
                                groupList.add(0, newGroup)
                                adapter.notifyItemInserted(0)
                                checkSize()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Unregisters only the listener instances this fragment added; the socket itself stays
     * connected, and other listeners on the same events remain.
     */
    override fun onDestroy() {
        super.onDestroy()
        MyAppSession.mSocket?.off("groupNameUpdated", receiveGroupName)
        MyAppSession.mSocket?.off("groupImageUpdated", receiveGroupImage)
        MyAppSession.mSocket?.off("newParticipantInGroup", receiveNewParticipants)
        MyAppSession.mSocket?.off("newGroupMessage", receiveNewMessage)
        MyAppSession.mSocket?.off("groupLeaveByParticipant", groupLeaveByParticipant)
        MyAppSession.mSocket?.off("participantRemovedFromGroup", participantRemovedFromGroup)
        MyAppSession.mSocket?.off("addedNewGroupAdmin", addedNewGroupAdmin)
        MyAppSession.mSocket?.off("groupAdminRemoved", groupAdminRemoved)
        MyAppSession.mSocket?.off("groupFavoriteUpdate", groupFavoriteUpdate)
        MyAppSession.mSocket?.off("newGroupCreated", newGroupCreated)
    }
}
