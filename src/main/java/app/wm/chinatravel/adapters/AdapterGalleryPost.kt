/*
 * Binds the media picked for a new post into rows, each showing either a photo or a video
 * thumbnail with a play icon, and lets the user delete, play or enlarge each item. The media list
 * is shared with the hosting screen. Removing an item here changes that list, then asks the host
 * to update its button state and view, so the host must be a CreatePostActivity.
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
import app.wm.chinatravel.activities.CreatePostActivity
import app.wm.chinatravel.activities.PhotosZoomImageActivity
import app.wm.chinatravel.activities.VideoActivity
import app.wm.chinatravel.modal.PostMedia

import com.github.siyamed.shapeimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.io.Serializable

class AdapterGalleryPost(
    internal var currActivity: Activity,
    internal var media: ArrayList<PostMedia>
) :
    RecyclerView.Adapter<AdapterGalleryPost.MyViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_image_post,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val model = media[position]
        // media type 0 is a photo, anything else a video with a thumbnail
        val isImage = model.mediaType == 0
        if (isImage) {
            if (model.file != null) {
                Picasso.get().load(model.file!!).resize(512, 512).placeholder(R.drawable.placeholder_rect).into(
                    holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost)
                )
            } else {
                // When there is no file, the pending request is cancelled and the placeholder set,
                // so a recycled row never finishes loading the previous item's image.
                Picasso.get().cancelRequest(holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost))
                holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost).setImageResource(R.drawable.placeholder_rect)
            }
            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        } else {
            // Videos load their thumbnail rather than the file itself, at the same 512 by 512 size
            // as photos.
            if (model.thumb != null) {
                Picasso.get().load(model.thumb!!).resize(512, 512).placeholder(R.drawable.placeholder_rect).into(
                    holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost)
                )
            } else {
                Picasso.get().cancelRequest(holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost))
                holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost).setImageResource(R.drawable.placeholder_rect)
            }

            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return media.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<ImageView>(R.id.ivDelete).setOnClickListener {
                // A row that is being removed or is not yet laid out has no position, so clicks on
                // it are ignored rather than indexing with -1.
                if (this.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // This is the same list the activity holds, so after removal the whole list is
                // rebound and the activity is told to recheck its buttons and redraw.
                media.remove(media[this.adapterPosition])
                notifyDataSetChanged()
                (currActivity as CreatePostActivity).setButtonEnabling()
                (currActivity as CreatePostActivity).refreshView()
            }
            // The play icon is visible only on video rows and passes the video file's path, or
            // null when there is no file.
            view.findViewById<ImageView>(R.id.ivPlay).setOnClickListener { VideoActivity.open(currActivity, media[this@MyViewHolder.adapterPosition].file?.path) }
            view.setOnClickListener {
                // Photos open in the zoom screen with the file passed as a Serializable extra.
                // Every other media type falls through to the video player.
                if (media[this@MyViewHolder.adapterPosition].mediaType == 0) {
                    val intent = Intent(currActivity, PhotosZoomImageActivity::class.java)
                    intent.putExtra("arrPhotos", media[this@MyViewHolder.adapterPosition].file as Serializable?)
                    currActivity.startActivity(intent)
                    return@setOnClickListener
                }
                VideoActivity.open(currActivity, media[this@MyViewHolder.adapterPosition].file?.path)
            }
        }
    }
}
