/*
 * Shows notifications in a RecyclerView, each row with a circular avatar, a message rendered from
 * HTML and a relative time. Tapping a row opens another screen chosen by the notification's
 * integer type, passing the notification's value as an id. The bind step and the holder's click
 * listener both read notificationList: binding uses the given position, clicks use
 * adapterPosition. Several types open a screen only when MyAppPreferences reports isAutoLogin, and
 * any type not listed ignores the tap.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.FeedDetailsActivity
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.GroupDetailActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.modal.Notification
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences

import com.github.siyamed.shapeimageview.CircularImageView

import java.util.ArrayList

@Suppress("IMPLICIT_CAST_TO_ANY")
class AdapterNotification(var currActivity: Activity, var notificationList: ArrayList<Notification>)
    : RecyclerView.Adapter<AdapterNotification.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params, while RecyclerView attaches the view itself.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_notification, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val notificationModal = notificationList[position]

        // The stored image name goes through AppUtils.setImagePath with the "UserProfileImg"
        // argument before it is loaded at 100 by 100, with R.drawable.profile passed as the
        // drawable.
        val image = AppUtils.setImagePath(notificationModal.image, "UserProfileImg")
        AppUtils.loadImageCrop(image, holder.itemView.findViewById<CircularImageView>(R.id.ivFriend),
            R.drawable.profile, 100, 100)

        // The message carries HTML markup, so Html.fromHtml turns its tags into styled text
        // instead of showing them raw.
        holder.itemView.findViewById<TextView>(R.id.tvFriendName).text =
            Html.fromHtml(notificationModal.message)

        // createdAt must match AppUtils.serverUTCDateTimeFormat; the parsed date is then turned
        // into readable text by convertDateToHumanTime, using the activity as context.
        holder.itemView.findViewById<TextView>(R.id.tvTime).text = AppUtils.convertDateToHumanTime(
            currActivity, AppUtils.serverUTCDateTimeFormat.parse(notificationModal.createdAt))
    }

    override fun getItemCount(): Int {
        return notificationList.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while a row is being removed or laid out,
                // and indexing the list with it would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val modal = notificationList[adapterPosition]
                // Types 1 to 4 pass value as a string, while 5, 6, 7, 8, 10 and 11 parse it with
                // toLong(). A null value throws at !!, and a non-numeric value throws
                // NumberFormatException.
                when (modal.notificationType) {
                    1 -> FeedDetailsActivity.open(currActivity,
                        modal.value!!, null)

                    2 -> FeedDetailsActivity.open(currActivity,
                        modal.value!!, null)

                    3 -> FeedDetailsActivity.open(currActivity,
                        modal.value!!, null)

                    4 -> FeedDetailsActivity.open(currActivity,
                        modal.value!!, null)

                    5 -> ProfileActivity.open(currActivity,
                        modal.value!!.toLong())

                    6 -> ProfileActivity.open(currActivity,
                        modal.value!!.toLong())

                    // When isAutoLogin is false, a tap on types 7, 8 or 10 does nothing.
                    7 ->
                        if (MyAppPreferences.getInstance(currActivity).isAutoLogin)
                            GroupChatActivity.open(currActivity, null, null, modal.value!!.toLong())

                    8 -> {
                        if (MyAppPreferences.getInstance(currActivity).isAutoLogin)
                            GroupDetailActivity.open(currActivity, null, null,
                                modal.value!!.toLong())
                    }

                    10 -> {
                        if (MyAppPreferences.getInstance(currActivity).isAutoLogin)
                            GroupDetailActivity.open(currActivity, null, null,
                                modal.value!!.toLong())
                    }

                    11 -> {
                        ProfileActivity.open(currActivity, modal.value!!.toLong())
                    }
                }
            }
        }
    }
}
