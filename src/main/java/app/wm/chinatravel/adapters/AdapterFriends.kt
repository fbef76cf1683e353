/*
 * Shows a list of Friends in one shared row layout and changes what each row shows and does
 * according to the hosting activity and, on the notification screen, the hosting fragment. The
 * view holder's init picks which controls are visible once per holder, onBindViewHolder fills in
 * text, image and per-screen state, and the click listeners open profile or chat screens or toggle
 * selection. Friend request accept and reject go through a Retrofit call, while group admin and
 * removal actions go through a socket emit whose acknowledgement updates the row on the UI thread.
 * Both paths change friendList in place and then notify the adapter, so the list and the displayed
 * rows stay in step.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.AddParticipantsActivity
import app.wm.chinatravel.activities.FriendsActivity
import app.wm.chinatravel.activities.GroupDetailActivity
import app.wm.chinatravel.activities.NotificationActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.activities.RecentChatActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.activities.VisitedFriendsActivity
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.fragments.NotificationFollowFragment
import app.wm.chinatravel.fragments.NotificationFriendRequestFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.socketio.client.Ack
import com.google.gson.Gson

import kotlinx.android.synthetic.main.row_friends.view.*

import org.json.JSONException
import org.json.JSONObject

/**
 * friendList is kept by reference, so rows removed here also disappear from the caller's list;
 * fragment may be null, and only its type is checked, so with no matching fragment the behaviour
 * depends on the activity alone.
 */
class AdapterFriends(
    private val currActivity: Activity,
    private val friendList: ArrayList<Friends>,
    private val fragment: Fragment?
) :
    RecyclerView.Adapter<AdapterFriends.MyViewHolder>() {
    /**
     * Must be set through loadMore before a ViewAllDataActivity binds its last row, or reading it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var paginationListener: LoadMoreData
    /**
     * Read once when the adapter is built; the accept and reject handlers change counters on this
     * same object and then save it back to preferences.
     */
    val user = MyAppPreferences.getInstance(currActivity).userDetails

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Runs once per holder, not once per bind, and onBindViewHolder does not reset these
         * controls, so the visibility chosen here holds for every row the holder is later recycled
         * into.
         */
        init {
            when (currActivity) {
                is FriendsActivity -> {
                    // type 3 shows the selection icon, type 4 the chat action, and any other value
                    // the view-profile action.
                    if (currActivity.type == 3) {
                        itemView.ivSelectFriend.visibility = View.VISIBLE
                    } else if (currActivity.type == 4) {
                        itemView.tvChatWithPerson.visibility = View.VISIBLE
                    } else {
                        itemView.tvViewProfile.visibility = View.VISIBLE
                    }
                }

                is VisitedFriendsActivity -> {
                    itemView.tvTime.visibility = View.VISIBLE
                }

                is NotificationActivity -> {
                    // Only the friend request fragment shows the accept and reject controls; other
                    // notification fragments leave them hidden.
                    if (fragment is NotificationFriendRequestFragment) {
                        itemView.llRequestAction.visibility = View.VISIBLE
                    }
                }
            }

            // adapterPosition is read at click time rather than captured at bind time, so the tap
            // resolves to the row's current position after earlier rows were inserted or removed.
            itemView.tvChatWithPerson.setOnClickListener {
                val model = friendList[adapterPosition]
                if (user != null) {
                    RecentChatActivity.open(
                        currActivity,
                        model.name,
                        model.id.toString(),
                        model.userId
                    )
                }
            }

            // Branches are tried in order and the first match wins, so activity checks take
            // priority over fragment checks. Rows in any other host toggle selection instead; for
            // example, tapping a non-participant row flips isSelected from false to true, and
            // notifyItemChanged rebinds it so the select_friend drawable appears.
            itemView.setOnClickListener {
                val model = friendList[adapterPosition]
                when {
                    currActivity is GroupDetailActivity || currActivity is VisitedFriendsActivity -> {
                        // A row whose userId is 0 does not open a profile.
                        if (model.userId != 0L) {
                            ProfileActivity.open(currActivity, model.userId)
                        }
                    }

                    fragment is NotificationFriendRequestFragment || fragment is NotificationFollowFragment -> {
                        // Notification rows open the profile by fromUserId, search and view-all
                        // rows by id, and the other hosts by userId.
                        ProfileActivity.open(currActivity, model.fromUserId)
                    }

                    currActivity is SearchActivity || currActivity is ViewAllDataActivity -> {
                        ProfileActivity.open(currActivity, model.id)
                    }

                    else -> {
                        if (!model.isParticipant) {
                            model.isSelected = !model.isSelected
                            notifyItemChanged(adapterPosition)
                        }
                    }
                }
            }

            itemView.tvViewProfile.setOnClickListener {
                val model = friendList[adapterPosition]
                ProfileActivity.open(currActivity, model.userId)
            }

            itemView.ivFollow.setOnClickListener {
                val model = friendList[adapterPosition]
            }

            itemView.ivAccept.setOnClickListener {
                val model = friendList[adapterPosition]
                // The request is sent only when a stored user exists, because the response handler
                // updates that user's counters.
                if (user != null) {
                    acceptFriendRequest(model, adapterPosition)
                }
            }

            itemView.ivReject.setOnClickListener {
                val model = friendList[adapterPosition]
                if (user != null) {
                    cancelFriendRequest(model, adapterPosition)
                }

            }

            // The menu can only be opened while ivMenu is visible, which onBindViewHolder allows
            // only in GroupDetailActivity.
            itemView.ivMenu.setOnClickListener {
                val model = friendList[adapterPosition]
                showMenu(itemView.ivMenu, model, adapterPosition)
            }
        }
    }

    /** Removes the model's row where it stands now; the tapped position may have moved. */
    private fun removeRow(model: Friends) {
        val index = friendList.indexOf(model)
        if (index >= 0) {
            friendList.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Rejects the request using the sender's fromUserId; once a response arrives it updates the
     * stored request count, removes the row and tells the hosting fragment, which must be a
     * NotificationFriendRequestFragment for the casts below.
     */
    private fun cancelFriendRequest(model: Friends, adapterPosition: Int) {
        val call = APIClient.getClientV2().friendRequestReject(
            MyAppSession.locale,
            MyAppSession.deviceId,
            MyAppSession.deviceType,
            model.fromUserId
        )

        APIClient.getResponse(
            call,
            currActivity,
            null,
            false,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    response?.let {
                        // The body must be a JSON object with a message key; otherwise JSONObject
                        // or getString throws before any counter or row changes.
                        JSONObject(it).getString("message")
                        // Decrements the stored pending-request count, for example from 3 to 2,
                        // and persists it so other screens that read preferences see the new
                        // value.
                        user?.totalFriendsRequests = user?.totalFriendsRequests!! - 1
                        MyAppPreferences.getInstance(currActivity).saveUserDetails(user!!)
                        // The row is found by object rather than by the tapped position, because
                        // the response arrives later and rows may have shifted in the meantime.
                        removeRow(model)

                        (fragment as NotificationFriendRequestFragment).totalRequests -= 1
                        (fragment as NotificationFriendRequestFragment).checkSize()
                    }
                }
            }
        )
    }

    /**
     * Accepts the request from fromUserId; on a response it updates the friend and request counts,
     * adds the sender to the stored friend ids, removes the row and updates the fragment's count.
     */
    private fun acceptFriendRequest(model: Friends, adapterPosition: Int) {
        val call = APIClient.getClientV2().friendRequestAccept(
            MyAppSession.locale,
            MyAppSession.deviceId,
            MyAppSession.deviceType,
            model.fromUserId
        )

        APIClient.getResponse(
            call,
            currActivity,
            null,
            false,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    response?.let {
                        JSONObject(it).getString("message")

                        // For example, totalFriends 10 and totalFriendsRequests 2 become 11 and 1,
                        // and both are saved in a single call.
                        user?.totalFriends = user?.totalFriends!! + 1
                        user.totalFriendsRequests = user.totalFriendsRequests - 1
                        MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                        var list =
                            MyAppPreferences.getInstance(currActivity).friendIds
                        // Preferences give null when no id list has been saved yet, so the list
                        // then starts out empty.
                        if (list == null) {
                            list = ArrayList()
                        }
                        // For a sender with id 42, a stored list [5] becomes [5, 42].
                        list.add(model.fromUserId)
                        MyAppPreferences.getInstance(currActivity).saveFriendIds(list)

                        removeRow(model)

                        (fragment as NotificationFriendRequestFragment).totalRequests -= 1
                        (fragment as NotificationFriendRequestFragment).checkSize()
                    }
                }
            }
        )
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is still
     * passed so the layout params from row_friends apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_friends, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = friendList[position]

        // Binding the last row asks for the next page; for example, with 20 rows, binding position
        // 19 calls loadMore, and it does so again each time that row is rebound.
        if (currActivity is ViewAllDataActivity) {
            if (position == friendList.size - 1) {
                paginationListener.loadMore()
            }
        }

        // The name is set before the user check so it still shows when no user is stored; it is
        // replaced by the "you" string when the row is the stored user.
        holder.itemView.tvFriendName.text = model.name

        // Builds the full image URL from the stored name plus the folder key, then loads a 100 by
        // 100 crop with the profile drawable as placeholder.
        val image = AppUtils.setImagePath(model.profileImage, "UserProfileImg")
        AppUtils.loadImageCrop(
            image,
            holder.itemView.ivFriend,
            R.drawable.profile,
            100,
            100
        )

        // All the per-screen state below depends on a stored user; without one, rows show only the
        // name and the image.
        if (user != null) {
            if (model.userId == user.id) {
                holder.itemView.tvFriendName.text = currActivity.getString(R.string.you)
            } else {
                holder.itemView.tvFriendName.text = model.name
            }

            // Each branch sets visibility explicitly in both directions, because recycled holders
            // keep whatever state the previous row left behind.
            if (currActivity is AddParticipantsActivity) {
                if (model.isParticipant) {
                    holder.itemView.tvMember.visibility = View.VISIBLE
                    holder.itemView.tvMember.text = currActivity.getString(R.string.already_added_to_group)
                } else {
                    holder.itemView.tvMember.visibility = View.GONE
                }

                if (model.isParticipant) {
                    holder.itemView.ivSelectFriend.visibility = View.GONE
                } else {
                    holder.itemView.ivSelectFriend.visibility = View.VISIBLE
                }

                if (model.isSelected) {
                    holder.itemView.ivSelectFriend.setImageResource(R.drawable.select_friend)
                } else {
                    holder.itemView.ivSelectFriend.setImageResource(R.drawable.unselect_friend)
                }

            } else if (currActivity is GroupDetailActivity) {
                // Only isAdmin equal to 1 gets the admin label; any other value hides it.
                if (model.isAdmin == 1) {
                    holder.itemView.tvMember.visibility = View.VISIBLE
                    holder.itemView.tvMember.text = currActivity.getString(R.string.admin)
                } else {
                    holder.itemView.tvMember.visibility = View.GONE
                }

                model.let {
                    // The menu shows only when the viewer is an admin of the group, the row's id
                    // differs from the group's groupParticipantId, and the group's isDeleted is 0;
                    // a null group hides it.
                    val group = (currActivity as GroupDetailActivity).model

                    if (group != null) {
                        if (group.isAdmin == 1) {
                            if ((group.groupParticipantId != model.id) && (group.isDeleted == 0)) {
                                holder.itemView.ivMenu.visibility = View.VISIBLE
                            } else {
                                holder.itemView.ivMenu.visibility = View.GONE
                            }
                        } else {
                            holder.itemView.ivMenu.visibility = View.GONE
                        }
                    } else {
                        holder.itemView.ivMenu.visibility = View.GONE
                    }
                }

            } else if (currActivity is NotificationActivity) {
                // The follow control appears only for rows whose isFollowing is 0.
                if (fragment is NotificationFollowFragment) {
                    holder.itemView.ivFollow.visibility =
                        if (model.isFollowing == 0L) View.VISIBLE else View.GONE
                }
            } else if (currActivity is FriendsActivity) {

                // Reflects the selection that the row click toggles; the icon's visibility was
                // already fixed in the holder's init.
                if (model.isSelected) {
                    holder.itemView.ivSelectFriend.setImageResource(R.drawable.select_friend)
                } else {
                    holder.itemView.ivSelectFriend.setImageResource(R.drawable.unselect_friend)
                }
            } else if (currActivity is VisitedFriendsActivity) {
                // createdAt is parsed with the server UTC format and then turned into relative
                // text for tvTime.
                holder.itemView.tvTime.text = AppUtils.convertDateToHumanTime(
                    currActivity,
                    AppUtils.serverUTCDateTimeFormat.parse(model.createdAt)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return friendList.size
    }

    /**
     * Builds the participant popup for one row; the make-admin and dismiss-admin items are never
     * both shown, while remove keeps the visibility it has in the menu resource.
     */
    private fun showMenu(view: ImageView, model: Friends, adapterPosition: Int) {
        val popupMenu = PopupMenu(
                currActivity,
                view
        )
        popupMenu.menuInflater.inflate(R.menu.group_participant_menu, popupMenu.menu)

        val makeAdmin = popupMenu.menu.findItem(R.id.mMakeAdmin)
        // isAdmin 0 offers make-admin; any other value, not just 1, offers dismiss-admin.
        makeAdmin.isVisible = model.isAdmin == 0

        val dismissAdmin = popupMenu.menu.findItem(R.id.mDismissAdmin)
        dismissAdmin.isVisible = model.isAdmin != 0

        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item?.itemId) {
                    R.id.mDismissAdmin -> {
                        dismissAdmin(model, adapterPosition)
                    }

                    R.id.mMakeAdmin -> {
                        makeAdmin(model, adapterPosition)
                    }

                    R.id.mRemove -> {
                        removeParticipant(model, adapterPosition)
                    }
                }
                // Returns true for every item, including ones not handled above, so the click
                // always counts as consumed.
                return true
            }
        })

        popupMenu.show()
    }

    private fun removeParticipant(model: Friends, adapterPosition: Int) {
        // Up to the first four remaining participants, without the one being removed
        var newParticipantList = friendList.filterIndexed { index, friends ->
            index < 4 && friends.id != model.id
        }

        // The filtered list is copied into a mutable list before Gson writes it as a JSON array
        // string in new_participants.
        newParticipantList = newParticipantList.toMutableList()

        // The payload names the group, the acting user, the participant being removed and whether
        // that participant is an admin.
        val obj = JSONObject()
        obj.put("group_id", (currActivity as GroupDetailActivity).groupId)
        obj.put("user_id", user!!.id)
        obj.put("participant_id", model.id)
        obj.put("is_admin", model.isAdmin)
        obj.put("new_participants", Gson().toJson(newParticipantList))

        // When the socket is not connected, this call only starts connecting and emits nothing, so
        // the action has to be triggered again.
        if (MyAppSession.mSocket?.connected()!!) {
            MyAppSession.mSocket?.emit("removeParticipantFromGroup",
                    obj,
                    Ack { response ->
                        try {
                            var data: String? = null
                            // The acknowledgement's second argument holds the result; with fewer
                            // than two arguments, or a null second one, the row stays as it is.
                            // For example, an ack of (null, {...}) removes the row, while an ack
                            // of ("error") alone does nothing.
                            if (response.size > 1) {
                                data = response[1]?.toString()
                            }

                            if (data != null) {
                                // The Ack callback runs on the socket's thread, so the adapter
                                // change is posted to the UI thread, where RecyclerView requires
                                // it.
                                currActivity.runOnUiThread {
                                    removeRow(model)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    })
        } else {
            MyAppSession.mSocket?.connect()
        }
    }

    /**
     * Sends model.id as chat_group_user_id; a successful ack sets isAdmin to 1, so the rebind
     * shows the admin label and the next menu offers dismiss-admin instead.
     */
    private fun makeAdmin(model: Friends, adapterPosition: Int) {
        val obj = JSONObject()
        obj.put("group_id", (currActivity as GroupDetailActivity).groupId)
        obj.put("user_id", user!!.id)
        obj.put("chat_group_user_id", model.id)

        if (MyAppSession.mSocket?.connected()!!) {
            MyAppSession.mSocket?.emit("makeGroupParticipantAdmin",
                    obj,
                    Ack { response ->
                        try {
                            var data: String? = null
                            if (response.size > 1) {
                                data = response[1]?.toString()
                            }

                            if (data != null) {
                                currActivity.runOnUiThread {
                                    model.isAdmin = 1
                                    // Rebinds the position captured when the menu was opened.
                                    notifyItemChanged(adapterPosition)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    })
        } else {
            MyAppSession.mSocket?.connect()
        }
    }

    /**
     * Mirrors makeAdmin on the removeGroupAdmin event: a successful ack sets isAdmin to 0, which
     * hides the admin label and brings back make-admin in the menu.
     */
    private fun dismissAdmin(model: Friends, adapterPosition: Int) {
        val obj = JSONObject()
        obj.put("group_id", (currActivity as GroupDetailActivity).groupId)
        obj.put("user_id", user!!.id)
        obj.put("chat_group_user_id", model.id)

        if (MyAppSession.mSocket?.connected()!!) {
            MyAppSession.mSocket?.emit("removeGroupAdmin",
                    obj,
                    Ack { response ->
                        try {
                            var data: String? = null
                            if (response.size > 1) {
                                data = response[1]?.toString()
                            }

                            if (data != null) {
                                currActivity.runOnUiThread {
                                    model.isAdmin = 0
                                    notifyItemChanged(adapterPosition)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    })
        } else {
            MyAppSession.mSocket?.connect()
        }
    }

    /**
     * Stores the listener that onBindViewHolder calls when a ViewAllDataActivity binds the last
     * row; it has to be called before that first bind.
     */
    fun loadMore(listener: LoadMoreData) {
        this.paginationListener = listener
    }

}
