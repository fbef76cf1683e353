/*
 * Lists places with name, address and image, and lets the user pick one. A tap puts the tapped
 * Places item into a result intent under "placeModel", sets RESULT_OK and leaves the screen, so
 * the activity that started this one for a result receives the choice.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Places
import app.wm.chinatravel.utils.AppUtils

import java.io.Serializable
import java.util.ArrayList

class AdapterPlaces(val currActivity: Activity, val placeList: ArrayList<Places>)
    : RecyclerView.Adapter<AdapterPlaces.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_places, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val placeModel = placeList[position]

        holder.itemView.findViewById<TextView>(R.id.tvName).text = placeModel.name
        holder.itemView.findViewById<TextView>(R.id.tvAddress).text = placeModel.address
        // imagePath and image are joined with no separator, so imagePath must already end with one
        // for the URL to be valid.
        AppUtils.loadImageInside(placeModel.imagePath + placeModel.image,
            holder.itemView.findViewById<ImageView>(R.id.ivPlace), R.drawable.notifications, 70, 70)
    }

    override fun getItemCount(): Int {
        return placeList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.setOnClickListener {
                val intent = Intent()
                // The cast makes putExtra store the item as a Serializable extra; it throws
                // ClassCastException if Places does not implement Serializable.
                intent.putExtra("placeModel", placeList[adapterPosition] as Serializable)

                // The result must be set before leaving, because it is delivered when the activity
                // finishes.
                currActivity.setResult(Activity.RESULT_OK, intent)
                currActivity.onBackPressed()
            }
        }
    }

}
