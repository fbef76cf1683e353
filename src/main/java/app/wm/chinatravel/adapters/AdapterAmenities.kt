/*
 * Shows amenities as rows, each with its name and an image loaded from its stored image value. The
 * view holder looks up the image and text views once when the row is inflated, so binding only
 * fills them in.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Amenities
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.SUtil

import java.util.ArrayList

class AdapterAmenities(internal var context: Activity, internal var arrAmenities: ArrayList<Amenities>) : RecyclerView.Adapter<AdapterAmenities.MyViewHolder>() {

    internal var selected_Position: Int = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_amenities, viewGroup, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val amenities = arrAmenities[position]
        // Sets the name through SUtil rather than directly on the TextView.
        SUtil.setText(holder.tv_Name, amenities.name)
        // The image path is built under "Amenities", and the image is cropped to 70 by 70 with the
        // default listing drawable shown in its place.
        AppUtils.loadImageCrop(AppUtils.setImagePath(amenities.image, "Amenities"), holder.iv_Amenities, R.drawable.default_listing, 70, 70)
    }


    override fun getItemCount(): Int {
        return arrAmenities.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val iv_Amenities: ImageView
        internal val tv_Name: TextView

        init {
            // The casts throw if the row layout's views with these ids are not an ImageView and a
            // TextView.
            iv_Amenities = view.findViewById(R.id.iv_Amenities) as ImageView
            tv_Name = view.findViewById(R.id.tv_Name) as TextView

        }
    }


    companion object {

        private val inflater: LayoutInflater? = null
    }
}
