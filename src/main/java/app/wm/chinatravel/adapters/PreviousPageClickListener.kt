/*
 * Moves a feed card's gallery pager back one page on click.
 */
package app.wm.chinatravel.adapters

import android.view.View
import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.NonSwipableViewPager

internal class PreviousPageClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val viewPagerFeedGallery = holder.itemView
            .findViewById<NonSwipableViewPager>(R.id.viewPagerFeeds)
        // Page 0 has no predecessor, so a click there does nothing; from page 2 it goes to 1.
        if (viewPagerFeedGallery.currentItem != 0) {
            viewPagerFeedGallery.currentItem = viewPagerFeedGallery
                .currentItem - 1
        }
    }

}
