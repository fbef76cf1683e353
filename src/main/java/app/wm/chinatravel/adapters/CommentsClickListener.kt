/*
 * Opens the comment screen for the feed on a tapped list card, or the login screen when the
 * adapter has no signed-in user data.
 */
package app.wm.chinatravel.adapters

import android.content.Intent
import android.view.View
import app.wm.chinatravel.activities.FeedCommentsActivity
import app.wm.chinatravel.activities.LoginActivity

/**
 * When clicks on bubble icon then it will open comments activity
 */
class CommentsClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        // Guests stop here; the feed is read before this check but only used after it.
        if (holder.adapter.userData == null) {
            val intent = Intent(holder.adapter.currActivity, LoginActivity::class.java)
            holder.adapter.currActivity.startActivity(intent)
            return
        }
        FeedCommentsActivity.open(holder.adapter.currActivity, feed.id, feed)
    }
}
