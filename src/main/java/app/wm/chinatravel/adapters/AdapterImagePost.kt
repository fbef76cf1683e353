/*
 * Shows a list of photo URIs as rounded thumbnails, one row per URI in list order, by handing each
 * URI's string form to AppUtils.loadImageCrop.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.utils.AppUtils

import com.github.siyamed.shapeimageview.RoundedImageView

import java.util.ArrayList

class AdapterImagePost(internal var currActivity: Activity, internal var arrPhoto: ArrayList<Uri>) : RecyclerView.Adapter<AdapterImagePost.MyViewHolder>() {



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_image_post, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The URI is passed on as its string form, with a rectangular placeholder and 300 by 300
        // as the size values.
        val path: Uri = arrPhoto[position]
        val imagePath = path.toString()
        AppUtils.loadImageCrop(
            imagePath,
            holder.itemView.findViewById<RoundedImageView>(R.id.ivImagePost),
            R.drawable.placeholder_rect,
            300,
            300
        )
    }


    override fun getItemCount(): Int {

        return arrPhoto.size
    }

    /**
     * The holder caches no views, so every bind looks up the image view with findViewById again.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


}
