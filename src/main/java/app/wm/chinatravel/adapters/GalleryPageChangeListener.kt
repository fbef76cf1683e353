/*
 * Keeps a feed card's picture counter and Back/Next arrows in step with the page a ViewPager
 * selects. The feed comes from the adapter's list at the holder's current position, so the holder
 * must be bound when a page is selected.
 */
package app.wm.chinatravel.adapters

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.wm.chinatravel.R

class GalleryPageChangeListener(private val holder: AdapterFeeds.MyViewHolder) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(
        position: Int, positionOffset: Float,
        positionOffsetPixels: Int
    ) {}

    override fun onPageSelected(index: Int) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        val itemView = holder.itemView
        val tvTotalGalleryPic = itemView
            .findViewById<TextView>(R.id.tvTotalGalleryPic)
        // One-based counter: index 2 in a 5-picture gallery shows "3/5"; the feed must have a
        // gallery here.
        tvTotalGalleryPic.text = "" + (index + 1) + "/" + feed.gallery!!.size
        // First page hides Back, last page hides Next, and any page between shows both.
        if (index == 0) {
            (itemView
                .findViewById<View>(R.id.btnNext) as ImageView).visibility = View.VISIBLE
            (itemView
                .findViewById<View>(R.id.btnBack) as ImageView).visibility = View.GONE
        } else if (index == feed.gallery?.size!! - 1) {
            (itemView
                .findViewById<View>(R.id.btnNext) as ImageView).visibility = View.GONE
            (itemView
                .findViewById<View>(R.id.btnBack) as ImageView).visibility = View.VISIBLE
        } else {
            (itemView
                .findViewById<View>(R.id.btnNext) as ImageView).visibility = View.VISIBLE
            (itemView
                .findViewById<View>(R.id.btnBack) as ImageView).visibility = View.VISIBLE
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

}
