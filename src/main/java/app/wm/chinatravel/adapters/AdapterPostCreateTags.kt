/*
 * Shows tags that can be chosen while creating a post, each with a name, an image and a background
 * that marks selection. The isSelected flag on each TagsModel in tagList holds the selection
 * state. A tap flips that flag and rebinds the row. When the host is CreatePostActivity, the tap
 * also rebuilds that activity's selectedTagList from the flags and asks it to refresh.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.CreatePostActivity
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.modal.TagsModel

import com.squareup.picasso.Picasso

import java.util.ArrayList

class AdapterPostCreateTags(val activity: Activity,val tagList : ArrayList<TagsModel>)
    : RecyclerView.Adapter<AdapterPostCreateTags.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_create_tags,
            parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tagModel = tagList[position]

        holder.itemView.findViewById<CircularBoldTextView>(R.id.tvTagName).text  = tagModel.tagName
        // The image URL is the fixed upload folder plus the tag's file name, resized to 90 by 90,
        // with R.drawable.art shown while it loads.
        Picasso.get().load("http://images.example/uploads/uploads/tags/${tagModel.image}")
            .resize(90, 90).placeholder(R.drawable.art)
            .into(holder.itemView.findViewById<ImageView>(R.id.ivTag))

        // Rows are recycled, so both branches must set a background, or a reused row would keep
        // the previous tag's look.
        if (tagModel.isSelected)
            holder.itemView.findViewById<LinearLayout>(R.id.llTag)
                .setBackgroundResource(R.drawable.bg_tag_red_border_rounded)
        else
            holder.itemView.findViewById<LinearLayout>(R.id.llTag)
                .setBackgroundResource(R.drawable.bg_tag_white_rounded)


    }

    override fun getItemCount(): Int {
        return tagList.size
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                val tagModel = tagList[adapterPosition]
                tagModel.isSelected = !tagModel.isSelected

                // Rebinding this one row applies the new background at once.
                notifyItemChanged(adapterPosition)

                if (activity is CreatePostActivity) {
                    // The list is rebuilt from scratch rather than toggled, so it follows tagList
                    // order and holds no duplicates. For example, with tags A, B and C and A and C
                    // selected, tapping B yields A, B, C.
                    activity.selectedTagList.clear()
                    activity.selectedTagList.addAll(tagList
                        .filter { it.isSelected == true } as ArrayList<TagsModel>)
                    activity.refreshView()
                }
            }
        }
    }
}
