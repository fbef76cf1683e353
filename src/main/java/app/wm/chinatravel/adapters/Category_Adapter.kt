/*
 * Shows tag categories as a single-choice list of tappable labels. Each bind paints a row from its
 * model's isSelected flag. A tap rewrites the flags across the whole list so that only the tapped
 * row is marked, then asks for every row to be redrawn, so the selection lives in the shared list
 * rather than in the views.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.TagsModel

import java.util.ArrayList

class Category_Adapter(
    var curr_activity: Activity,
    var curr_context: Context,
    internal var categoryList: ArrayList<TagsModel>
) : RecyclerView.Adapter<Category_Adapter.MyViewHolder>() {

    companion object {
        /**
         * Held in the companion object, so one field is shared by every instance and is reassigned
         * each time an adapter is built.
         */
        private var inflater: LayoutInflater? = null
    }

    init {
        //---layout inflater---------
        inflater = curr_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_interested_category, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = categoryList[position]
        holder.tvCategory.text = model.categoryName

        // Selected rows get the filled white background with red text, and all other rows get the
        // outlined background with white text.
        if (model.isSelected) {
            holder.tvCategory.background = curr_context.resources.getDrawable(R.drawable.btn_white_bgs)
            holder.tvCategory.setTextColor(curr_context.resources.getColor(R.color.colorRed))
        } else {
            holder.tvCategory.background = curr_context.resources.getDrawable(R.drawable.btn_white_bgline)
            holder.tvCategory.setTextColor(curr_context.resources.getColor(R.color.colorWhite))
        }
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCategory: TextView = itemView.findViewById(R.id.tvCategory)

        init {
            itemView.setOnClickListener {
                // For a list of three and a tap on row 1, the flags become false, true, false, so
                // any earlier choice is cleared.
                for (i in 0 until categoryList.size) {
                    categoryList[i].isSelected = adapterPosition == i
                }
                notifyDataSetChanged()
            }
        }

    }
}
