/*
 * Binds a list of UserContacts into row_friends rows and picks which labels, buttons and icons to
 * show from the concrete type of the hosting activity: add-friends, add-participants or
 * create-group. Row taps open a profile, toggle selection or remove the row, and the action button
 * sends either an HTTP invitation or a socket friend request. Both send paths change the same
 * model object held in friendList, save it through the AddFriendsActivity database and redraw only
 * that position. Because the adapter keeps the caller's ArrayList reference, removals here also
 * change the caller's list.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.AddFriendsActivity
import app.wm.chinatravel.activities.AddParticipantsActivity
import app.wm.chinatravel.activities.CreateGroupActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.database.entities.UserContacts
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.socketio.client.Ack
import com.github.siyamed.shapeimageview.CircularImageView

import org.json.JSONException
import org.json.JSONObject

/**
 * The send methods cast currActivity to AddFriendsActivity, so they may only be reached while that
 * activity hosts the adapter; the action button that calls them is reached only from the
 * tvViewProfile listener.
 */
class AdapterContacts(val currActivity: Activity, val friendList: ArrayList<UserContacts>) : RecyclerView.Adapter<AdapterContacts.MyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_friends, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = friendList[position]

        AppUtils.loadImageCrop(AppUtils.setImagePath(model.profileImage, "UserProfileImg"), holder.itemView.findViewById<CircularImageView>(R.id.ivFriend), R.drawable.profile, 100, 100)

        holder.itemView.findViewById<TextView>(R.id.tvFriendName).setText(model.name)

        // Each branch sets only the views its host uses; all rows of one adapter share one host,
        // so a recycled row is always rebound by the same branch.
        if (currActivity is AddFriendsActivity) {
            holder.itemView.findViewById<TextView>(R.id.tvViewProfile).visibility = View.VISIBLE
            // A registeredUserId of 0 means the contact has no account, so the button offers
            // Invite or shows Invited. Otherwise it offers Add friend or shows Sent; for example,
            // registeredUserId 42 with relation 1 shows Sent on the orange gradient with tvMember
            // visible.
            if (model.registeredUserId == 0L) {
                if (model.invited == 0) holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setText(currActivity.getString(R.string.invite))
                else holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setText(currActivity.getString(R.string.invited))
                holder.itemView.findViewById<TextView>(R.id.tvMember).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setBackgroundResource(R.drawable.bg_invite)
                holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setTextColor(ContextCompat.getColor(currActivity, R.color.colorRedLight))
            } else {
                if (model.relation == 0) holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setText(currActivity.getString(R.string.add_frnd))
                else holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setText(currActivity.getString(R.string.sent))
                holder.itemView.findViewById<TextView>(R.id.tvMember).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setBackgroundResource(R.drawable.bg_organegradient)
                holder.itemView.findViewById<TextView>(R.id.tvViewProfile).setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
            }

        } else if (currActivity is AddParticipantsActivity) {
            holder.itemView.findViewById<ImageView>(R.id.ivSelectFriend).visibility = View.VISIBLE
            // The checks run in priority order: participants get the already-added label,
            // registered non-participants get the member label, and any other contact hides the
            // label.
            if (model.isParticipant) {
                holder.itemView.findViewById<TextView>(R.id.tvMember).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvMember).setText(currActivity.getString(R.string.already_added_to_group))
            } else if (model.registeredUserId != 0L) {
                holder.itemView.findViewById<TextView>(R.id.tvMember).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tvMember).setText(currActivity.getString(R.string.dlil_china_member))
            } else holder.itemView.findViewById<TextView>(R.id.tvMember).visibility = View.GONE

            // Participants get no selector, which matches the click handler ignoring taps on
            // participants.
            if (model.isParticipant) holder.itemView.findViewById<ImageView>(R.id.ivSelectFriend).visibility = View.GONE
            else holder.itemView.findViewById<ImageView>(R.id.ivSelectFriend).visibility = View.VISIBLE

            if (model.isSelected) holder.itemView.findViewById<ImageView>(R.id.ivSelectFriend).setImageResource(R.drawable.select_friend)
            else holder.itemView.findViewById<ImageView>(R.id.ivSelectFriend).setImageResource(R.drawable.unselect_friend)
        } else if (currActivity is CreateGroupActivity) {
            holder.itemView.findViewById<ImageView>(R.id.ivRemoveParticipant).visibility = View.VISIBLE
            if (model.registeredUserId == 0L) holder.itemView.findViewById<TextView>(R.id.tvMember).visibility = View.GONE
            else holder.itemView.findViewById<TextView>(R.id.tvMember).visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return friendList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Listeners are attached once per holder, so they read adapterPosition at tap time instead
         * of a position captured during binding.
         */
        init {
            itemView.setOnClickListener {
                val model = friendList[adapterPosition]
                // On AddFriendsActivity a registered contact opens its profile. Any other
                // non-participant flips isSelected and rebinds to swap the selector icon, and this
                // includes unregistered contacts on AddFriendsActivity.
                if (currActivity is AddFriendsActivity && model.registeredUserId != 0L) {
                    ProfileActivity.open(currActivity, model.registeredUserId)
                } else if (!model.isParticipant) {
                    model.isSelected = !model.isSelected
                    notifyItemChanged(adapterPosition)
                }
            }
            itemView.findViewById<ImageView>(R.id.ivRemoveParticipant).setOnClickListener {
                val position = adapterPosition
                // During removal animations a holder can have no position, and this guard drops
                // such taps.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                friendList.removeAt(position)
                notifyItemRemoved(position)
            }

            // Only the Invite and Add friend states act; taps on Invited or Sent match neither
            // condition and do nothing.
            itemView.findViewById<TextView>(R.id.tvViewProfile).setOnClickListener {
                val model = friendList[adapterPosition]
                if (model.registeredUserId == 0L && model.invited == 0) sendInvitation(model, adapterPosition)
                else if (model.registeredUserId != 0L && model.relation == 0) sendFriendRequest(model, adapterPosition)
            }
        }
    }


    /**
     * The payload names the current user as sender and the contact's registeredUserId as target.
     */
    fun sendFriendRequest(model: UserContacts, position: Int) {
        val userDetails = MyAppPreferences.getInstance(currActivity).userDetails!!
        val obj = JSONObject()
        obj.put("sender", userDetails.id)
        obj.put("sender_name", userDetails.name)
        obj.put("request_to", model.registeredUserId)

        // When the socket is disconnected, nothing is emitted and the call only starts a
        // connection. The user has to tap again after it connects.
        if (MyAppSession.mSocket?.connected()!!) {
            MyAppSession.mSocket?.emit("sendFriendRequest", obj, Ack { args ->
                try {
                    // The server acknowledges a sent request with a payload in the second argument
                    if (args.size > 1 && args[1] != null) {
                        if (args[1].toString() != null) {
                            // The ack is handled on the socket client's thread, so the model
                            // change, the database write and the redraw are posted to the UI
                            // thread.
                            currActivity.runOnUiThread {
                                model.relation = 1
                                (currActivity as AddFriendsActivity).dbApp.userContactsDao().updateContact(model)
                                // This refreshes the index captured at tap time, and the button
                                // now reads Sent, so further taps are ignored.
                                notifyItemChanged(position)
                            }

                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            })

        } else MyAppSession.mSocket?.connect()

    }


    /**
     * The invitation is keyed by the local contact id, not registeredUserId. Any non-null response
     * marks the contact invited, saves it and redraws the row, so the button shows Invited from
     * then on.
     */
    fun sendInvitation(model: UserContacts, position: Int) {
        val call = APIClient.getClientV2().sendInvitation(MyAppSession.getLocale(), model.id)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    model.invited = 1
                    (currActivity as AddFriendsActivity).dbApp.userContactsDao().updateContact(model)
                    notifyItemChanged(position)
                }
            }
        })
    }
}
