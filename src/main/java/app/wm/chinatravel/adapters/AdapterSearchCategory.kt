/*
 * Shows search categories as rows, of which at most one is highlighted, and tracks that row by the
 * index isSelected. Tapping a row stores its position and hands that category to SearchActivity to
 * filter the results. It then redraws every row, so the old highlight clears and the new one
 * appears.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.modal.SearchCategory

import kotlinx.android.synthetic.main.row_search_category.view.*

class AdapterSearchCategory(val currActivity: Activity, var searchCategoryList: ArrayList<SearchCategory>) : RecyclerView.Adapter<AdapterSearchCategory.MyViewHolder>() {
    // Index of the highlighted row. -1 means none, because no adapter position is negative, so the
    // list starts with no row highlighted.
    var isSelected = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_search_category, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val obj = searchCategoryList.get(position)
        if (obj != null) {
            // Both branches set the background and the text color, because a recycled row keeps
            // whatever styling it had before. For example, with isSelected = 2, row 2 gets the
            // white background and red text, and every other row gets the translucent background
            // and white text.
            if (position == isSelected) {
                holder.itemView.llSearchRow.setBackgroundResource(R.drawable.chat_white_bg)
                holder.itemView.tvSearchCategoryName.text = obj.name
                holder.itemView.tvSearchCategoryName.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRedLight))
            } else {
                holder.itemView.llSearchRow.setBackgroundResource(R.drawable.chat_white_trans_bg)
                holder.itemView.tvSearchCategoryName.text = obj.name
                holder.itemView.tvSearchCategoryName.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
            }
        }
    }

    override fun getItemCount(): Int {
        return searchCategoryList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val obj = searchCategoryList[adapterPosition]
                    // The index is stored whatever the host is. The redraw only runs under
                    // SearchActivity, so under any other host the new highlight shows only after a
                    // later rebind.
                    isSelected = adapterPosition
                    if (currActivity is SearchActivity) {
                        currActivity.populateDataAccordingToFilter(obj)
                        notifyDataSetChanged()
                    }
                }

            })
        }
    }
}
