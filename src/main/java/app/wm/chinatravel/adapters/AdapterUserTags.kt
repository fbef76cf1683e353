/*
 * Lists tag names in row_hobbies rows, each shown in a CircularBookTextView. The holder keeps no
 * view fields, so the text view is looked up on every bind. Binding the last row calls the scroll
 * listener's onLoadMore to request more tags.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.utils.RecyclerViewScrollListener

class AdapterUserTags(private val currActivity: Activity, private val tagsList: ArrayList<TagsModel>, private val listener: RecyclerViewScrollListener) : RecyclerView.Adapter<AdapterUserTags.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.row_hobbies, parent, false)

        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tagsList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model: TagsModel = tagsList[position]
        // The findViewById call is repeated on each bind because MyViewHolder holds no references.
        val tvHobbyName: CircularBookTextView = holder.itemView.findViewById(R.id.tv_hobby_name)
        tvHobbyName.setText(model.tagName)
        //--> load more
        if (position == tagsList.size - 1) {
            listener.onLoadMore()
        }
    }
}
