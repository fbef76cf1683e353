/*
 * Shows a tour's gallery as a row of thumbnails, one per Gallery entry. An entry of type "1" is an
 * image; Picasso loads its file directly, resized to 120x90 and centre-cropped. Any other type is
 * shown as a video: the play overlay is made visible and its thumbnail is loaded through AppUtils
 * from the ThemeParkThumbnails path.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.support.v7.widget.RecyclerView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Gallery
import app.wm.chinatravel.utils.AppUtils

import com.squareup.picasso.Picasso

import java.util.ArrayList

class AdapterTourMedia(internal var context: Activity, internal var arrGallery: ArrayList<Gallery>) : RecyclerView.Adapter<AdapterTourMedia.MyViewHolder>() {
    internal var selected_Position: Int = 0
    companion object {
        private val inflater: LayoutInflater? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_media, parent, false)
        return MyViewHolder(itemView)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var iv_GalleryPic: ImageView = view.findViewById<View>(R.id.iv_GalleryPic) as ImageView
        internal var iv_PlayVideo: ImageView = view.findViewById<View>(R.id.iv_PlayVideo) as ImageView

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val gallery = arrGallery[position]
        // type "1" is an image, anything else is a video thumbnail
        if (gallery.type == "1") {
            // The overlay is set in both branches because holders are recycled; a holder that last
            // showed a video would otherwise keep its play icon over an image.
            holder.iv_PlayVideo.visibility = View.GONE
            Picasso.get().load(gallery.file).resize(120, 90).placeholder(R.drawable.default_listing).centerCrop().into(holder.iv_GalleryPic)
        } else {
            holder.iv_PlayVideo.visibility = View.VISIBLE
            AppUtils.loadImageCrop(AppUtils.setImagePath(gallery.file, "ThemeParkThumbnails"), holder.iv_GalleryPic, R.drawable.default_listing, 38, 38)
        }

    }

    override fun getItemCount(): Int {
        return arrGallery.size
    }

}
