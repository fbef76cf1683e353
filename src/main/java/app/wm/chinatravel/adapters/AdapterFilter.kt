/*
 * Shows a list of Filter entries as selectable rows, each with a name, an image and a tick icon.
 * The type value, 1 to 4, picks the image view, the upload folder and the fallback drawable used
 * while binding. It also picks the fragment class the click handler casts fragment to, so type and
 * fragment must match or the first click throws ClassCastException. A click flips isSelected on
 * the shared arrAllFilter entry, calls selectedID on the fragment, then rebinds every row. Any
 * other type binds only the name, tick and divider, and clicks change nothing.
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
import app.wm.chinatravel.fragments.Fragment_Filter_Category
import app.wm.chinatravel.fragments.Fragment_Filter_City
import app.wm.chinatravel.fragments.Fragment_Filter_Followers
import app.wm.chinatravel.fragments.Fragment_Filter_Friends
import app.wm.chinatravel.modal.Filter

import com.github.siyamed.shapeimageview.CircularImageView
import com.squareup.picasso.Picasso

class AdapterFilter(
    var currActivity: Activity,
    var arrAllFilter: ArrayList<Filter>,
    var type: Int,
    var fragment: Fragment
) : RecyclerView.Adapter<AdapterFilter.MyViewHolder>() {
    /**
     * Both image views get their visibility set in each branch, so a row never relies on the
     * layout's default for which one shows.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val myItem = arrAllFilter[position]
        holder.itemView.findViewById<TextView>(R.id.tvCategoryName).text = myItem.name
        if (type == 1) {
            holder.itemView.findViewById<ImageView>(R.id.ivCategory).visibility = View.VISIBLE
            holder.itemView.findViewById<CircularImageView>(R.id.ivFriends).visibility = View.GONE
            // A null or empty image name falls back to the bundled citycolor drawable. Otherwise
            // the name is appended to the city-images folder URL, and city shows while loading.
            // Both paths resize to 90 by 90.
            if (myItem.image == null || myItem.image!!.length == 0) {
                Picasso.get().load(R.drawable.citycolor).resize(90, 90)
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivCategory))
            } else {
                Picasso.get()
                    .load("http://media.example/uploads/cities_images/" + myItem.image)
                    .resize(90, 90).placeholder(R.drawable.city)
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivCategory))
            }
        } else if (type == 2) {
            holder.itemView.findViewById<ImageView>(R.id.ivCategory).visibility = View.VISIBLE
            holder.itemView.findViewById<CircularImageView>(R.id.ivFriends).visibility = View.GONE
            // Same pattern as type 1, with the tags folder, and art used both as fallback and as
            // placeholder.
            if (myItem.image == null || myItem.image!!.length == 0) {
                Picasso.get().load(R.drawable.art).resize(90, 90)
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivCategory))
            } else {
                Picasso.get()
                    .load("http://media.example/uploads/uploads/tags/" + myItem.image)
                    .resize(90, 90).placeholder(R.drawable.art)
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivCategory))
            }
        } else if (type == 3) {
            // Types 3 and 4 bind identically: they hide the square view and load into the circular
            // ivFriends view from the images folder.
            holder.itemView.findViewById<ImageView>(R.id.ivCategory).visibility = View.GONE
            holder.itemView.findViewById<CircularImageView>(R.id.ivFriends).visibility =
                View.VISIBLE
            if (myItem.image == null || myItem.image!!.length == 0) {
                Picasso.get().load(R.drawable.friends).resize(90, 90)
                    .into(holder.itemView.findViewById<CircularImageView>(R.id.ivFriends))
            } else {
                Picasso.get()
                    .load("http://media.example/uploads/images/" + myItem.image)
                    .resize(90, 90).placeholder(R.drawable.friends)
                    .into(holder.itemView.findViewById<CircularImageView>(R.id.ivFriends))
            }
        } else if (type == 4) {
            holder.itemView.findViewById<ImageView>(R.id.ivCategory).visibility = View.GONE
            holder.itemView.findViewById<CircularImageView>(R.id.ivFriends).visibility =
                View.VISIBLE
            if (myItem.image == null || myItem.image!!.length == 0) {
                Picasso.get().load(R.drawable.friends).resize(90, 90)
                    .into(holder.itemView.findViewById<CircularImageView>(R.id.ivFriends))
            } else {
                Picasso.get()
                    .load("http://media.example/uploads/images/" + myItem.image)
                    .resize(90, 90).placeholder(R.drawable.friends)
                    .into(holder.itemView.findViewById<CircularImageView>(R.id.ivFriends))
            }
        }
        // The tick icon mirrors isSelected, which the row's click handler flips.
        if (myItem.isSelected) {
            holder.itemView.findViewById<ImageView>(R.id.ivRadioButton)
                .setBackgroundResource(R.drawable.accept)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivRadioButton)
                .setBackgroundResource(R.drawable.untick)
        }
        // Only the last row hides its divider. With five items lastIndex is 4, so position 4 hides
        // it and positions 0 to 3 show it.
        if (arrAllFilter.lastIndex == position) {
            holder.itemView.findViewById<View>(R.id.view).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.view).visibility = View.VISIBLE
        }
    }

    /**
     * The count reads arrAllFilter live, so whoever changes that list must also notify the
     * adapter.
     */
    override fun getItemCount(): Int {
        return arrAllFilter.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // row's layout params are resolved.
        return MyViewHolder(inflater.inflate(R.layout.row_filter, parent, false))
    }

    /**
     * Inner so the click handler can read type, arrAllFilter and fragment and call
     * notifyDataSetChanged on the enclosing adapter.
     */
    inner class MyViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The listener is attached once per holder and reads adapterPosition at click time, so
            // it acts on whatever item the holder is showing then.
            itemView.findViewById<LinearLayout>(R.id.llMain).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (type == 1) {
                        // The flag is flipped before selectedID runs, so the fragment sees the new
                        // state. notifyDataSetChanged then rebinds every row to redraw the ticks.
                        arrAllFilter[adapterPosition].isSelected =
                            !arrAllFilter[adapterPosition].isSelected
                        (fragment as Fragment_Filter_City).selectedID()
                        notifyDataSetChanged()
                    } else if (type == 2) {
                        arrAllFilter[adapterPosition].isSelected =
                            !arrAllFilter[adapterPosition].isSelected
                        (fragment as Fragment_Filter_Category).selectedID()
                        notifyDataSetChanged()
                    } else if (type == 3) {
                        arrAllFilter[adapterPosition].isSelected =
                            !arrAllFilter[adapterPosition].isSelected
                        (fragment as Fragment_Filter_Friends).selectedID()
                        notifyDataSetChanged()
                    } else if (type == 4) {
                        arrAllFilter[adapterPosition].isSelected =
                            !arrAllFilter[adapterPosition].isSelected
                        (fragment as Fragment_Filter_Followers).selectedID()
                        notifyDataSetChanged()
                    }
                }
            })
        }
    }
}
