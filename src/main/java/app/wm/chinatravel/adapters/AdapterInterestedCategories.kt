/*
 * Shows a list of tag categories as rows with a tick icon, and lets the user turn each one on or
 * off. Selection lives only in each TagsModel's isSelected flag, so the caller's list also holds
 * the user's choices. A tap flips that flag in the holder's click handler and then calls
 * notifyDataSetChanged. That redraws every row, and onBindViewHolder picks the icon and text color
 * from the flag.
 */
package app.wm.chinatravel.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.utils.AppUtils

import java.util.ArrayList

class AdapterInterestedCategories (
        internal var context: Context,
        internal var arrTagsModels: ArrayList<TagsModel>) :
        RecyclerView.Adapter<AdapterInterestedCategories.MyViewHolder>() {

    internal var selected_Position = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_tagscategories, parent, false))
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tagsModel = arrTagsModels[position]

        AppUtils.setText(holder.tvTagName, tagsModel.categoryName)

        // Selected rows get the colored tick and the accent text color; all others get the plain
        // tick and the dark text color. Because both branches set both views, a recycled row never
        // keeps the look of the item it showed before.
        if (tagsModel.isSelected){
            holder.btn_tick.setImageResource(R.drawable.rightcolor)
            holder.tvTagName.setTextColor(context.resources.getColor(R.color.colorAccent))
        }else{
            holder.btn_tick.setImageResource(R.drawable.righttick)
            holder.tvTagName.setTextColor(context.resources.getColor(R.color.colorTextDark))
        }
    }


    override fun getItemCount(): Int {
        return arrTagsModels.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var btn_tick: ImageView = itemView.findViewById(R.id.btn_tick)
        internal var tvTagName: TextView = itemView.findViewById(R.id.tvTagName)

        init {
            btn_tick.setOnClickListener {
                // Flips the flag of the row that was tapped. For example, an unselected row
                // becomes selected and is redrawn with the accent color.
                if (arrTagsModels[adapterPosition].isSelected){
                    arrTagsModels[adapterPosition].isSelected = false
                }else{
                    arrTagsModels[adapterPosition].isSelected = true
                }
                // A full refresh redraws all rows, not just the one that changed.
                notifyDataSetChanged()
            }

            // Tapping anywhere on the row runs the tick's click listener, so both targets toggle
            // the same way.
            itemView.setOnClickListener { btn_tick.performClick() }
        }
    }
}
