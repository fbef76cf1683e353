/*
 * Shows one row_recent_chat row per RecentConnectedUsers entry and opens RecentChatActivity for
 * that person when the row is tapped. friendOf picks the other party by comparing the sender with
 * MyAppSession.socketUserId. nameOf and idOf fall back to that person when the entry's own name or
 * id is empty. Binding and the click handler use the same helpers, so the name shown and the chat
 * opened agree.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.RecentChatActivity
import app.wm.chinatravel.modal.RecentConnectedUsers
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppSession

/**
 * Recent one-to-one chats: the other person, the last message, its time, the unread count and an
 * online dot. A row built from a socket message has no id or name of its own, so the other
 * person is then its sender or receiver, whichever is not this user.
 */
class AdapterRecentConnectedUser(val currActivity: Activity, val recentUsers: ArrayList<RecentConnectedUsers>) : RecyclerView.Adapter<AdapterRecentConnectedUser.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_recent_chat, parent, false))
    }

    override fun getItemCount(): Int {
        return recentUsers.size
    }

    /**
     * If this user sent the message, the other party is the receiver; in every other case it is
     * the sender. For example, sender 7 and receiver 9 with socket user 9 gives sender 7.
     */
    private fun friendOf(model: RecentConnectedUsers) =
        if (model.sender?.customerId == MyAppSession.socketUserId) model.receiver else model.sender

    private fun nameOf(model: RecentConnectedUsers) = if (model.name.isNotEmpty()) model.name else friendOf(model)?.name ?: ""

    private fun idOf(model: RecentConnectedUsers) = if (model.id.isNotEmpty()) model.id else friendOf(model)?.customerId ?: ""

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = recentUsers[position]
        val v = holder.itemView
        v.findViewById<TextView>(R.id.tvName).text = nameOf(model)
        v.findViewById<TextView>(R.id.tvLastMsg).text = model.body?.message
        // A time in the server chat UTC pattern is made human-readable, and any other string is
        // shown as received. A missing body leaves the field empty.
        v.findViewById<TextView>(R.id.tvTime).text = model.body?.createdAt?.let {
            if (AppUtils.isValidFormat(it, AppUtils.serverChatUTCDateTimeFormat))
                AppUtils.convertDateToHumanTime(currActivity, AppUtils.serverChatUTCDateTimeFormat.parse(it)) else it
        }
        val tvUnread = v.findViewById<TextView>(R.id.tvUnread)
        // A count of zero or less hides the badge, but its text is still set, so a recycled row
        // never keeps another row's number.
        tvUnread.visibility = if (model.unreadCount > 0) View.VISIBLE else View.GONE
        tvUnread.text = model.unreadCount.toString()
        v.findViewById<ImageView>(R.id.ivOnline).visibility = if (model.isOnline) View.VISIBLE else View.GONE
        val image = if (model.profileImage.isNotEmpty()) model.profileImage else friendOf(model)?.profileImage
        AppUtils.loadImageCrop(AppUtils.setImagePath(image, "UserProfileImg"), v.findViewById(R.id.ivUser), R.drawable.profile, 100, 100)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The listener is set once per holder and reads adapterPosition at click time, so it
            // follows whichever entry the recycled row now shows.
            view.setOnClickListener {
                val model = recentUsers[adapterPosition]
                RecentChatActivity.open(currActivity, nameOf(model), idOf(model), idOf(model).toLong())
            }
        }
    }
}
