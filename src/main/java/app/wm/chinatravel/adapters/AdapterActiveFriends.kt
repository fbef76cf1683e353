/*
 * Shows a row of active friends for a RecyclerView, each with a profile picture and a shortened
 * display name, and opens a chat when a row is tapped. The adapter reads from the list passed in
 * and keeps no copy, so rows and clicks always follow that list's current contents.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.RecentChatActivity
import app.wm.chinatravel.modal.RecentConnectedUsers
import app.wm.chinatravel.utils.AppUtils

import kotlinx.android.synthetic.main.row_activefriends.view.*

import java.util.ArrayList

class AdapterActiveFriends(val currActivity: Activity, val arrActiveUsers: ArrayList<RecentConnectedUsers>) : RecyclerView.Adapter<AdapterActiveFriends.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_activefriends, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrActiveUsers.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val recentConnectedUsers = arrActiveUsers[position]
        // The raw profile image value is turned into a loadable path under "UserProfileImg", and
        // is then drawn at 100 by 100 with the default profile drawable.
        val imgpath = AppUtils.setImagePath(recentConnectedUsers.profileImage, "UserProfileImg")
        AppUtils.loadImageInside(imgpath, holder.itemView.iv_Friend, R.drawable.profile, 100, 100)

        // Show only the first name when the full name has several parts
        val name = recentConnectedUsers.name
        // A null name throws here, because of the non-null assertion.
        if (name!!.trim().contains(" ")) {
            // Splits on single spaces after trimming, so "  Li Wei Chen " becomes "Li".
            val fName = name.trim().split(" ")[0]
            holder.itemView.tv_FriendName.text = fName
        } else {
            // Names with no inner space are shown untrimmed.
            holder.itemView.tv_FriendName.text = recentConnectedUsers.name
        }
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The click looks up the holder's current adapter position when it happens,
                    // not the position it had when bound.
                    val users = arrActiveUsers[adapterPosition]
                    // The user id is passed twice, once as it is and once as a Long.
                    RecentChatActivity.open(currActivity, users.name, users.id, users.id.toLong())
                }
            })
        }
    }
}
