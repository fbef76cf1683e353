/*
 * Lists tags as selectable chips, where the look of each chip follows its isSelected flag.
 * Clicking a chip changes the flags on the shared TagsModel list and then refreshes the affected
 * rows. A tag whose name equals the localized "all" string selects or clears every tag at once.
 * Binding the final row calls the scroll listener so that more tags can be loaded for paging.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.utils.RecyclerViewScrollListener

import kotlinx.android.synthetic.main.row_interested_category.view.*

import java.util.ArrayList

class AdapterAllTags(
        val currActivity: Activity,
        val tagsList: ArrayList<TagsModel>,
        private val listener: RecyclerViewScrollListener
) : RecyclerView.Adapter<AdapterAllTags.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_interested_category, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tagsList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tagsModel = tagsList[position]

        holder.itemView.tvName.text = tagsModel.tagName
        // A selected tag gets the search-button background with accent text, and an unselected one
        // gets the white outline with white text.
        if (tagsModel.isSelected) {
            holder.itemView.tvName.background = ContextCompat.getDrawable(currActivity, R.drawable.bg_btn_search)
            holder.itemView.tvName.setTextColor(ContextCompat.getColor(currActivity, R.color.colorAccent))
        } else {
            holder.itemView.tvName.background = ContextCompat.getDrawable(currActivity, R.drawable.btn_white_bgline)
            holder.itemView.tvName.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
        }

        // Last row reached: ask for the next page
        if (position == tagsList.size - 1) {
            // This runs each time the last row is bound, so a full refresh that rebinds a visible
            // last row calls it again.
            listener.onLoadMore()
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val model = tagsList[adapterPosition]

                    // The "all" tag is found by comparing its name with the localized string, not
                    // by its position in the list.
                    if (model.tagName == currActivity.getString(R.string.all)) {

                        // Tapping "all" flips its own state and copies the new state to every tag.
                        // For example, if "all" is off, one tap turns on every tag, including
                        // those not on screen.
                        if (model.isSelected) {
                            model.isSelected = false
                            for (model1 in tagsList) {
                                model1.isSelected = false
                            }
                        } else {
                            model.isSelected = true
                            for (model1 in tagsList) {
                                model1.isSelected = true
                            }
                        }

                        // Every row is redrawn because every flag may have changed.
                        notifyDataSetChanged()
                    } else {
                        // A single tag is toggled. Turning one off also turns "all" off, since not
                        // every tag is then selected. Turning one on never sets "all", even when
                        // every other tag is already on.
                        model.isSelected = !model.isSelected
                        if (!model.isSelected) {
                            for (model1 in tagsList) {
                                if (model1.tagName == currActivity.getString(R.string.all)) {
                                    model1.isSelected = false
                                }
                            }
                            notifyDataSetChanged()
                        }
                        // The tapped row is refreshed in every case, and after a full refresh this
                        // is redundant but harmless.
                        notifyItemChanged(adapterPosition)
                    }
                }
            })
        }
    }
}
