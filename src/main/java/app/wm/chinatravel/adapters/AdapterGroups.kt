/*
 * Shows chat groups in a RecyclerView, one row per Group, with cover image, name, last message, a
 * favorite marker, up to three participant avatars and a "+N" count for the rest. Tapping a row
 * opens GroupChatActivity, and tapping the image or the count opens GroupDetailActivity. The menu
 * icon opens a popup whose items depend on the group's isDeleted and isFavorite flags. Leaving and
 * deleting go over the shared socket in MyAppSession and act only in the ack callback, while
 * favoriting goes through a REST call via APIClient. The adapter edits the groupList it was given
 * in place, so the caller and the adapter share that list.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.GroupDetailActivity
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.modal.Group
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.socketio.client.Ack

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_group.view.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Adapter positions index groupList directly, so any change to the list must be followed by a
 * matching notify call on this adapter.
 */
class AdapterGroups(private val activity: Activity, private val fragment: Fragment, private val groupList: ArrayList<Group>) : RecyclerView.Adapter<AdapterGroups.MyViewHolder>() {

    /**
     * View holder for a single group row
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Listeners are set once per holder and read adapterPosition when the click happens, so a
         * recycled holder acts on whatever row it currently shows.
         */
        init {
            itemView.setOnClickListener {
                // NO_POSITION (-1) appears while a row is being removed or a layout is pending,
                // and returning avoids reading groupList[-1].
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val model = groupList[adapterPosition]
                GroupChatActivity.open(activity, fragment, model, model.id)
            }
            itemView.ivGroupImage.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val model = groupList[adapterPosition]
                GroupDetailActivity.open(activity, fragment, model, model.id)
            }

            itemView.tvMoreParticipants.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val model = groupList[adapterPosition]
                GroupDetailActivity.open(activity, fragment, model, model.id)
            }

            itemView.ivMenu.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val model = groupList[adapterPosition]
                // The position passed here is the one at click time, and deleteGroup and
                // favoriteGroup receive it later.
                showMenu(itemView.ivMenu, model, adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterGroups.MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_group, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdapterGroups.MyViewHolder, position: Int) {
        val model = groupList[position]
        val url = AppUtils.setImagePath(model.coverImage, "awsImage")
        AppUtils.loadImageInside(url, holder.itemView.ivGroupImage, R.drawable.group_placeholder, 200, 200)
        holder.itemView.tvGroupName.text = model.groupName
        // Holders are recycled, so both branches set llLastMsgTime's visibility explicitly rather
        // than relying on the XML default.
        if (model.lastMessage == null) {
            holder.itemView.llLastMsgTime.visibility = View.GONE
            holder.itemView.tvLastMsg.text = activity.getString(R.string.no_recent_chat)
        } else {
            holder.itemView.llLastMsgTime.visibility = View.VISIBLE
            holder.itemView.tvName.text = model.lastMessage!!.name
            holder.itemView.tvLastMsg.text = model.lastMessage!!.message
            // Converts createdAt from the server's UTC format into the display format.
            holder.itemView.tvTime.text =  AppUtils.convertDateFormat(model.lastMessage!!.createdAt,
                    AppUtils.serverUTCDateTimeFormat,
                    AppUtils.displayDateTimeformat)

        }

        // isFavorite is an integer flag, and only the value 1 shows the star.
        holder.itemView.ivFavorite.visibility = if (model.isFavorite == 1) {View.VISIBLE} else {View.GONE}
        // The first three participants fill slots 1 to 3, and each case also sets the earlier
        // slots visible, so two participants end with slots 1 and 2 shown. Participants at index 3
        // or higher match no branch.
        for(participant in model.participants){
            when(model.participants.indexOf(participant)){
                0->{
                    val logoUrl = AppUtils.setImagePath(participant.profileImage, "UserProfileImg")
                    AppUtils.loadImageInside(logoUrl, holder.itemView.iv_Member1, R.drawable.profile, 100, 100)

                    holder.itemView.iv_Member1.visibility = View.VISIBLE
                    holder.itemView.iv_Member2.visibility = View.INVISIBLE
                    holder.itemView.iv_Member3.visibility = View.INVISIBLE
                    holder.itemView.tvMoreParticipants.visibility = View.INVISIBLE
                }
                1->{
                    val logoUrl = AppUtils.setImagePath(participant.profileImage, "UserProfileImg")
                    AppUtils.loadImageInside(logoUrl, holder.itemView.iv_Member2, R.drawable.profile, 100, 100)

                    holder.itemView.iv_Member1.visibility = View.VISIBLE
                    holder.itemView.iv_Member2.visibility = View.VISIBLE
                    holder.itemView.iv_Member3.visibility = View.INVISIBLE
                    holder.itemView.tvMoreParticipants.visibility = View.INVISIBLE
                }
                2->{
                    val logoUrl = AppUtils.setImagePath(participant.profileImage, "UserProfileImg")
                    AppUtils.loadImageInside(logoUrl, holder.itemView.iv_Member3, R.drawable.profile, 100, 100)

                    holder.itemView.iv_Member1.visibility = View.VISIBLE
                    holder.itemView.iv_Member2.visibility = View.VISIBLE
                    holder.itemView.iv_Member3.visibility = View.VISIBLE
                    holder.itemView.tvMoreParticipants.visibility = View.INVISIBLE
                }
            }
        }
        // This overrides the INVISIBLE values set inside the loop. For example, 5 participants
        // shows the badge as "+2".
        holder.itemView.tvMoreParticipants.visibility = if(model.totalParticipants>3){View.VISIBLE}else{View.INVISIBLE}
        if(model.totalParticipants in 4..999) {
            holder.itemView.tvMoreParticipants.text = "+${(model.totalParticipants - 3)}"
        } else if(model.totalParticipants > 999) {
            // Integer division floors the result, so 1500 participants gives (1500 - 3) / 1000 = 1
            // and the text "+1K".
            holder.itemView.tvMoreParticipants.text = "+${(model.totalParticipants - 3) / 1000}K"
        }
    }

    override fun getItemCount(): Int {
        return groupList.size
    }


    fun showMenu(ivMenu: ImageView, model: Group, position: Int) {
        //creating a popup menu
        val popup = PopupMenu(activity, ivMenu)
        //inflating menu from xml resource
        popup.menuInflater.inflate(R.menu.group_chat_menu, popup.menu)
        // isDeleted 0 means the user is still a member, so Exit is shown. After exitGroup sets
        // isDeleted to 1, Delete appears in its place.
        popup.menu.findItem(R.id.mExitGroup).isVisible = model.isDeleted == 0
        popup.menu.findItem(R.id.mDeleteGroup).isVisible = model.isDeleted != 0
        popup.menu.findItem(R.id.mFavoriteGroup).isVisible = model.isFavorite == 0
        popup.menu.findItem(R.id.mUnFavoriteGroup).isVisible = model.isFavorite != 0
        //adding click listener
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.mExitGroup -> {
                    when {
                        // With other members present, the sole admin needs another admin
                        // (totalAdmins > 1) first. Members and a sole participant may always leave.
                        model.totalParticipants > 1 -> when {
                            // For example, with 5 participants, one admin and the user as that
                            // admin, the user gets the toast. A non-admin in the same group
                            // leaves.
                            model.totalAdmins > 1 || model.isAdmin == 0 -> exitGroup(model)
                            else -> AppUtils.showToast(activity, activity.getString(R.string.leave_group_error), true)
                        }
                        else -> exitGroup(model)
                    }
                }
                R.id.mViewInfo -> GroupDetailActivity.open(activity, fragment, model, model.id)
                R.id.mDeleteGroup -> deleteGroup(model, position)
                R.id.mFavoriteGroup -> favoriteGroup(model, true, position)
                R.id.mUnFavoriteGroup -> favoriteGroup(model, false, position)
            }
            // Returning true marks every item click as handled.
            true
        }
        //displaying the popup
        popup.show()
    }


    /**
     * Leaves the group over the socket
     */
    private fun exitGroup(model: Group) {
        // The payload identifies the group, this user's membership row and the user's admin flag.
        val json = JSONObject()
        json.put("group_id", model.id)
        json.put("chat_group_user_id", model.groupParticipantId)
        json.put("is_admin", model.isAdmin)

        // When the socket is disconnected, the request is not queued and only a reconnect is
        // started, so the user must choose the action again. The !! throws if mSocket is null.
        if (MyAppSession.mSocket!!.connected()!!) {
            MyAppSession.mSocket?.emit("leaveGroup", json, Ack { args ->
                try {
                    // Success is judged only by a non-null second ack argument, and its content is
                    // not read.
                    val ack = if (args.size > 1) args[1]?.toString() else null
                    if (ack != null) {
                        // Only the model changes here, with no notify call and nothing posted to
                        // the UI thread, so the row redraws when it is next bound. The next popup
                        // shows Delete instead of Exit.
                        model.isDeleted = 1
                        if(model.isAdmin == 1){
                            // A departed admin no longer counts as admin, which lets the exit
                            // checks in showMenu treat them as a member.
                            model.isAdmin = 0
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
     *Delete Group from List
     */
    private fun deleteGroup(model: Group, position: Int) {
        val json = JSONObject()
        json.put("group_id", model.id)
        json.put("chat_group_user_id", model.groupParticipantId)

        // A disconnected socket triggers only a reconnect, as in exitGroup.
        if (MyAppSession.mSocket!!.connected()) {
            MyAppSession.mSocket?.emit("deleteChatGroupHistory", json, Ack { args ->
                try {
                    val ack = if (args.size > 1) args[1]?.toString() else null
                    if (ack != null) {
                        // The list change and the notify call are posted to the UI thread, where
                        // the RecyclerView reads groupList.
                        activity.runOnUiThread {
                            // The !! throws if no user details are stored in preferences.
                            val login = MyAppPreferences.getInstance(activity).userDetails!!.id
                            // Clears this group's local data for the logged-in user through the
                            // chat message DAO before the row disappears.
                            AppDatabase.getInstance(activity).chatMessageDao().deleteGroup(login, model.id)
                            // Removes by object, notifying the index the group has at removal
                            // time.
                            val index = groupList.indexOf(model)
                            if (index != -1) {
                                groupList.removeAt(index)
                                notifyItemRemoved(index)
                            }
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
     * Method to make group as a favorite or unfavorite
     * @param model: group object that has to be make favorite
     * @param isFavorite: status of group
     * @param position: position of group in list
     * **/
    private fun favoriteGroup(model:Group, isFavorite:Boolean, position: Int){

        // The flag picks the endpoint, and both endpoints take the locale, the group id and this
        // user's participant id.
        val call = when {
            isFavorite -> APIClient.getClientV2().favoriteGroup(MyAppSession.locale, model.id, model.groupParticipantId)
            else -> APIClient.getClientV2().unFavoriteGroup(MyAppSession.locale, model.id, model.groupParticipantId)
        }
        APIClient.getResponse(call, activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A null response leaves isFavorite unchanged, so the star and the menu stay as
                // they were.
                if(response != null){
                    model.isFavorite = when {
                        isFavorite -> 1
                        else -> 0
                    }
                    // Redrawing the row shows or hides the star. showMenu reads the new flag, so
                    // the next popup offers the opposite action.
                    notifyItemChanged(position)
                }
            }
        })
    }
}
