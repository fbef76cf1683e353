/*
 * Pages through PostMedia items in a ViewPager, inflating one view per page. instantiateItem
 * chooses the image by mediaType: 0 loads media directly, and any other value loads mediaThumb and
 * shows a play icon. The page view itself is the key object, so isViewFromObject compares by
 * identity, and destroyItem removes that view and detaches its drawable callbacks. Clicks report
 * the page position to the listener given to setOnItemClickListener.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.PostMedia
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.OnItemClickListener

class AdapterFeedGallery(private val activity: Activity, private val galleryList: ArrayList<PostMedia>) : PagerAdapter() {

    private val mLayoutInflater:LayoutInflater
    /**
     * Stays null until setOnItemClickListener is called, and page clicks do nothing until then.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // True only for the exact view that instantiateItem returned as its key.
        return view == obj
    }

    override fun getCount(): Int {
        return galleryList.size
    }

    init {
        mLayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val itemView = mLayoutInflater.inflate(R.layout.fragment_feed_gallery, container, false)

        val postMedia = galleryList[position]

        // Only 0 counts as an image. Every other value is handled as video and shows its
        // thumbnail.
        if(postMedia.mediaType == 0) {
            val imageurl = AppUtils.setImagePath(postMedia.media, "awsImage")
            val ivGalleryImage = itemView.findViewById<ImageView>(R.id.ivGalleryImage)
           AppUtils.loadImageCrop(imageurl, ivGalleryImage, R.drawable.default_listing, 300, 600)

            itemView.findViewById<ImageView>(R.id.ivPlayIcon).visibility = View.GONE

        }else{
            itemView.findViewById<ImageView>(R.id.ivPlayIcon).visibility = View.VISIBLE

            val imageurl = AppUtils.setImagePath(postMedia.mediaThumb, "awsImage")
            val ivGalleryImage = itemView.findViewById<ImageView>(R.id.ivGalleryImage)
            AppUtils.loadImageCrop(imageurl, ivGalleryImage, R.drawable.default_listing, 300, 600)
        }


        // PagerAdapter expects the adapter itself to attach the page to the container before
        // returning it.
        container.addView(itemView)

        // The position is captured when the page is created. The listener is looked up at click
        // time, so one set later still receives clicks.
        itemView.setOnClickListener { if (mOnItemClickListener != null)
            mOnItemClickListener!!.onItemClicked(position)
        }

        return itemView

    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Any exception, such as obj not being a View, is swallowed so paging goes on.
        try {
            container.removeView(obj as View)
            unbindDrawables(obj)

        } catch (e: Exception) {

        }

    }

    /**
     * Works depth-first: it clears each background's callback and then empties each ViewGroup, so
     * drawables no longer refer back to the removed views.
     */
    private fun unbindDrawables(view: View) {
        if (view.background != null) {
            view.background.callback = null
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                unbindDrawables(view.getChildAt(i))
            }
            view.removeAllViews()
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener){
        this.mOnItemClickListener = onItemClickListener
    }
}
