/*
 * Drives a row of service tabs that mirrors a ViewPager. The adapter keeps one selectedPosition
 * index instead of per-item flags. Binding colours the row at that index as active. A tap moves
 * both that index and the pager to the tapped position before redrawing all rows, so tab order
 * must match page order.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.TagsModel

import java.util.ArrayList

class City_info_Adapter(
    var curr_activity: Activity,
    var curr_context: Context,
    internal var cityandCityCategories: ArrayList<TagsModel>,
    internal var viewPager: ViewPager,
    internal var curr_Fragment: Fragment
) : RecyclerView.Adapter<City_info_Adapter.MyViewHolder>() {
    private var inflater: LayoutInflater? = null

    /**
     * Starts at 0, so the first tab shows as active before any tap.
     */
    var selectedPosition = 0

    init {
        //---layout inflater---------
        inflater = curr_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_city_info, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = cityandCityCategories[position]
        holder.tvServiceName.text = (model.service_name)

        // With selectedPosition 2, row 2 gets the coloured tab background and white text, while
        // rows 0, 1 and 3 get the white background and grey text.
        if (position == selectedPosition) {
            holder.tvServiceName.background = curr_context.resources.getDrawable(R.drawable.btn_color_tabs_bgs)
            holder.tvServiceName.setTextColor(curr_context.resources.getColor(R.color.colorWhite))
        } else {
            holder.tvServiceName.background = curr_context.resources.getDrawable(R.drawable.btn_white_bgs)
            holder.tvServiceName.setTextColor(curr_context.resources.getColor(R.color.color_grey))
        }
    }

    override fun getItemCount(): Int {
        return cityandCityCategories.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvServiceName: TextView = itemView.findViewById(R.id.tvServiceName)

        init {

            itemView.setOnClickListener {
                // Tapping row 3 sets selectedPosition to 3 and shows pager page 3, then
                // notifyDataSetChanged repaints both the old and the new active tab.
                selectedPosition = adapterPosition
                viewPager.currentItem = selectedPosition
                notifyDataSetChanged()
            }

        }
    }
}
