/*
 * Shows picked video files as thumbnails in row_image_post rows. Each bind decodes a frame from
 * the file at the VideoFile's path, and the result goes into the row's RoundedImageView. No
 * thumbnail is cached, so scrolling back to a row decodes it again.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.filepicker.filter.entity.VideoFile

import com.github.siyamed.shapeimageview.RoundedImageView

class AdapterVideoPost(internal var currActivity: Activity, internal var arrVideo: ArrayList<VideoFile>) : RecyclerView.Adapter<AdapterVideoPost.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.row_image_post, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val videoFile: VideoFile = arrVideo[position]
        if (videoFile != null) {
            // createVideoThumbnail runs on the binding thread and returns null when the file can't
            // be decoded; setImageBitmap(null) then leaves the row blank.
            val videoThumb: Bitmap? = ThumbnailUtils.createVideoThumbnail(videoFile.path, MediaStore.Video.Thumbnails.MINI_KIND)
            val ivThumb = holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost)
            ivThumb.setImageBitmap(videoThumb)
        }
    }

    override fun getItemCount(): Int {
        return arrVideo.size
    }
}
