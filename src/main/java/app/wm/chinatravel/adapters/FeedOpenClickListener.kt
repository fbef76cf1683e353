package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.activities.FeedDetailsActivity

/**
 * When user clicks on feed then it will open feed details page of clicked feed
 */
class FeedOpenClickListener(val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Guards the lookup below, so a click while the list is empty opens nothing.
        if (holder.adapter.feedList.isNotEmpty()) {
            val feed = holder.adapter.feedList[holder.adapterPosition]
            FeedDetailsActivity.open(holder.adapter.currActivity, feed.id, feed)
        }
    }
}
