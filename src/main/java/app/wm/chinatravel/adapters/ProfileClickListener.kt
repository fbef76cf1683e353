/*
 * Opens the profile of the feed's author when a card element is clicked.
 */
package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.ProfileActivity

class ProfileClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        // Works only from the home screen; from any other activity the click does nothing.
        if (holder.adapter.currActivity is HomeActivity) {
            ProfileActivity.open(holder.adapter.currActivity, feed.userId)
        }
    }

}
