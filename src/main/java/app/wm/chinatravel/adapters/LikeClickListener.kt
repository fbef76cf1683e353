/*
 * Toggles a feed's like from a list card, sending guests to login instead. The feed object's flag
 * and count change locally before the adapter's like or dislike call, and the row is redrawn
 * afterwards.
 */
package app.wm.chinatravel.adapters

import android.content.Intent
import android.view.View
import app.wm.chinatravel.activities.LoginActivity

/**
 * like and unlike feed
 */
class LikeClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        if (holder.adapter.userData == null) {
            val intent = Intent(holder.adapter.currActivity, LoginActivity::class.java)
            holder.adapter.currActivity.startActivity(intent)
            return
        }

        if (feed.isLiked) {
            // dis like feed
            feed.isLiked = false
            feed.totalLikes = feed.totalLikes - 1
            holder.adapter.disLikeFeed(feed, holder.adapterPosition)
        } else {
            // like feed
            feed.isLiked = true
            feed.totalLikes = feed.totalLikes + 1
            holder.adapter.likeFeed(feed, holder.adapterPosition)
        }
        // Redraws just this row so the new state shows, e.g. 4 likes becomes 5 after a like.
        holder.adapter.notifyItemChanged(holder.adapterPosition)
    }

}
