/*
 * Shows TagsModel items as selectable rows, each with a tick image and a tag name. The selection
 * is stored in each model's isSelected flag, so a caller holding the same ArrayList can read which
 * tags were chosen. A tap flips that flag, and onBindViewHolder draws the tick and colour from it.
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

class AdapterTagsCategories(internal var context: Context, internal var arrTagsCategories: ArrayList<TagsModel>) : RecyclerView.Adapter<AdapterTagsCategories.MyViewHolder>() {
    internal var selected_Position: Int = 0

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var btn_tick: ImageView = view.findViewById(R.id.btn_tick) as ImageView
        internal var tvTagName: TextView = view.findViewById(R.id.tvTagName) as TextView

        init {

            // Toggle the tag's selection state and redraw the list
            btn_tick.setOnClickListener {
                // adapterPosition is read when the click happens, not when the row is bound, so a
                // recycled holder toggles the item it currently shows.
                arrTagsCategories[adapterPosition].isSelected = !arrTagsCategories[adapterPosition].isSelected
                // Rebinding every row is what repaints the tick and text colour after the flag
                // flips.
                notifyDataSetChanged()
            }
            // A tap anywhere on the row goes through the tick's listener, so both paths share one
            // toggle.
            itemView.setOnClickListener { btn_tick.performClick() }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_tagscategories, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = arrTagsCategories.get(position)

        AppUtils.setText(holder.tvTagName, model.tagName)
        // Both branches set the image and the colour, because a recycled holder otherwise keeps
        // the previous row's look.
        if (model.isSelected) {
            holder.btn_tick.setImageResource(R.drawable.rightcolor)
            holder.tvTagName.setTextColor(context.resources.getColor(R.color.colorAccent))
        } else {
            holder.btn_tick.setImageResource(R.drawable.righttick)
            holder.tvTagName.setTextColor(context.resources.getColor(R.color.colorTextDark))
        }
    }

    override fun getItemCount(): Int {
        return arrTagsCategories.size
    }
}
