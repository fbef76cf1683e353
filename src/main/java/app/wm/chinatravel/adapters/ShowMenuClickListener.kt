package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.utils.MyAppPreferences

class ShowMenuClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        // if logged in user is not a owner of feed then only show menu to report feed
        val isUserFeed = feed.userId == MyAppPreferences.getInstance(holder.adapter.currActivity).userDetails!!.id
        // The menu's only handled item reports the feed, so owners of the feed get no menu.
        if (!isUserFeed) {
            holder.showMenu(feed)
        }

    }

}
