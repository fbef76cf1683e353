/*
 * Shows a grid of gallery entries, each either a photo or a video, and opens a viewer when one is
 * tapped. The adapter picks a row's look from the entry's type: the photo file itself, or the
 * video thumbnail with a play overlay. Click listeners are attached once per holder and look up
 * the entry by the holder's position at tap time. Photos go to PhotosZoomImageActivity and videos
 * to VideoActivity, both receiving the file path.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.PhotosZoomImageActivity
import app.wm.chinatravel.activities.VideoActivity
import app.wm.chinatravel.modal.Gallery
import app.wm.chinatravel.utils.AppUtils

import java.util.ArrayList

class AdapterMedia(
    internal var context: Activity,
    internal var arrGallery: ArrayList<Gallery>
) :
    RecyclerView.Adapter<AdapterMedia.MyViewHolder>() {


    companion object {
        private val inflater: LayoutInflater? = null

    }
    internal var selected_Position: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_media, parent, false)

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val objDataModel = arrGallery.get(position)

        // Only the exact string "1" counts as a photo; any other value, such as "01" or null,
        // takes the video branch.
        if (objDataModel.type.equals("1", ignoreCase = false)) {
            // Visibility is set in both branches because holders are recycled, so a reused row
            // would otherwise keep the previous entry's overlay state.
            holder.iv_PlayVideo.visibility = View.GONE
            AppUtils.loadImageCrop(
                objDataModel.file,
                holder.iv_GalleryPic,
                R.drawable.default_listing,
                250,
                320
            )
        } else {
            holder.iv_PlayVideo.visibility = View.VISIBLE
            // Video rows load the thumbnail rather than the file, at the same 250 by 320 size as
            // photos.
            AppUtils.loadImageCrop(
                objDataModel.thumbnail,
                holder.iv_GalleryPic,
                R.drawable.default_listing,
                250,
                320
            )
            if (objDataModel.file != null && objDataModel.file!!.length != 0) {
            }
        }

    }


    override fun getItemCount(): Int {
        return arrGallery.size
    }

    /**
     * Declared inner so the click listeners can read the adapter's context and arrGallery.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var iv_GalleryPic: ImageView
        internal var iv_PlayVideo: ImageView

        init {
            iv_GalleryPic = view.findViewById(R.id.iv_GalleryPic) as ImageView
            iv_PlayVideo = view.findViewById(R.id.iv_PlayVideo) as ImageView

            // The play overlay opens VideoActivity with the path under the "videoPath" extra, but
            // only when the file is non-null.
            iv_PlayVideo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (arrGallery.get(position).file != null) {
                        val intent = Intent(context, VideoActivity::class.java)
                        intent.putExtra("videoPath", arrGallery.get(position).file)
                        context.startActivity(intent)
                    }
                }
            })

            iv_GalleryPic.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // A photo tap reloads the image at 90 by 120 and then opens the zoom screen
                    // only when the path is non-empty.
                    if (arrGallery != null && arrGallery.size > 0) {
                        if (arrGallery.get(position).type.equals("1", ignoreCase = false)) {
                            AppUtils.loadImageCrop(
                                arrGallery.get(position).file,
                                iv_GalleryPic,
                                R.drawable.default_listing,
                                90,
                                120
                            )

                            if (arrGallery.get(adapterPosition).file != null && arrGallery.get(
                                    adapterPosition
                                ).file!!.length != 0
                            ) {

                                val intent = Intent(context, PhotosZoomImageActivity::class.java)
                                intent.putExtra("arrPhotos", arrGallery.get(position).file)
                                context!!.startActivity(intent)
                            }
                        } else {
                            // Non-photo entries tapped on the picture open through
                            // VideoActivity.open instead of an explicit intent.
                            if (arrGallery.get(position).file != null) {
                                VideoActivity.open(context!!, arrGallery.get(adapterPosition).file)
                            }
                        }
                    }
                }
            })
        }

    }
}
