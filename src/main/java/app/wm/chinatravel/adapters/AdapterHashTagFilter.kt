/*
 * Shows a searchable list of hashtag filters, each with an icon and a tick, and lets the user
 * toggle each one. The full list is kept untouched while a second list holds the rows currently
 * shown, and filter rebuilds that second list and rebinds it. Both lists hold the same Filter
 * objects, so a selection made while searching stays set when the search is cleared. Each toggle
 * notifies the owning fragment, which must be a Fragment_Filter_HashTag.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.fragments.Fragment_Filter_HashTag
import app.wm.chinatravel.modal.Filter

import com.github.siyamed.shapeimageview.CircularImageView
import com.squareup.picasso.Picasso

import java.util.Locale

class AdapterHashTagFilter(
    internal var currActivity: Activity,
    internal var arrAllFilter: ArrayList<Filter>,
    internal var fragment: Fragment
) :
    RecyclerView.Adapter<AdapterHashTagFilter.MyViewHolder>() {
    /**
     * Starts as a copy of all filters, so clearing it in filter never empties the full list.
     */
    internal var arrFilter = ArrayList<Filter>(arrAllFilter)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_filter,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val model = arrFilter[position]
        holder.itemView.findViewById<TextView>(R.id.tvCategoryName).text = model.name
        holder.itemView.findViewById<ImageView>(R.id.ivCategory).visibility = View.VISIBLE
        holder.itemView.findViewById<CircularImageView>(R.id.ivFriends).visibility = View.GONE
        // Tags without an image name get the bundled hashtag icon. Otherwise the name is appended
        // to the uploads path.
        if (model.image.isNullOrEmpty()) {
            Picasso.get().load(R.drawable.hashtag).resize(90, 90).into(
                holder.itemView.findViewById<ImageView>(R.id.ivCategory)
            )
        } else {
            Picasso.get().load("http://media.example/uploads/uploads/tags/" + model.image).resize(90, 90).placeholder(R.drawable.friends).into(
                holder.itemView.findViewById<ImageView>(R.id.ivCategory)
            )
        }
        if (model.isSelected) {
            holder.itemView.findViewById<ImageView>(R.id.ivRadioButton).setBackgroundResource(R.drawable.accept)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivRadioButton).setBackgroundResource(R.drawable.untick)
        }
        // The divider under a row is hidden only on the last row shown.
        if (arrFilter.lastIndex == position) {
            holder.itemView.findViewById<View>(R.id.view).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view).visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return arrFilter.size
    }

    fun filter(charText: String) {
        var charText = charText
        // Both the query and each name are lowercased, so matching is case-insensitive: "Bei"
        // matches "Beijing".
        charText = charText.toLowerCase(Locale.getDefault())
        arrFilter.clear()
        // An empty query restores the full list.
        if (charText.isEmpty()) {
            arrFilter.addAll(arrAllFilter)
        } else {
            for (filter in ArrayList<Filter>().also { arrAllFilter.forEach { item ->
                val name = item.name!!.toLowerCase(Locale.getDefault())
                val response = name.contains(charText)
                if (response) {
                    it.add(item);
                }
            } }) {
                arrFilter.add(filter)
            }
        }
        notifyDataSetChanged()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.findViewById<LinearLayout>(R.id.llMain).setOnClickListener {
                // The position is read at click time from the list being shown, so the Filter
                // toggled is the one visible in that row even after filtering.
                val model = this@AdapterHashTagFilter.arrFilter[this@MyViewHolder.adapterPosition]
                model.isSelected = !model.isSelected
                (fragment as Fragment_Filter_HashTag).selectedID()
                this@AdapterHashTagFilter.notifyDataSetChanged()
            }
        }
    }
}
