/*
 * Moves a feed card's gallery pager forward one page on click.
 */
package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.NonSwipableViewPager

internal class NextPageClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        val viewPagerInFeedListingFragment = holder.itemView
            .findViewById<NonSwipableViewPager>(R.id.viewPagerFeeds)
        // Stops at the last index: with 3 pictures the pages are 0 to 2, so page 2 stays put; the
        // feed must have a gallery.
        if (viewPagerInFeedListingFragment.currentItem < feed.gallery!!.size - 1) {
            viewPagerInFeedListingFragment.currentItem = viewPagerInFeedListingFragment
                .currentItem + 1
        }
    }
}
