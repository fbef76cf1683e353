/*
 * Shows a list of app languages as a single-choice list, with a radio mark on the chosen row. The
 * choice is kept only as an index, selectedPosition, inside the adapter. Tapping a row stores that
 * row's position and calls notifyDataSetChanged. Every row then rebinds, and only the row whose
 * index matches shows the mark.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.AppLanguage
import app.wm.chinatravel.utils.AppUtils

import java.util.ArrayList

class AdapterLanguageSelect (var curr_activity: Activity, var curr_context: Context, internal var arrLanguage: ArrayList<AppLanguage>) : RecyclerView.Adapter<AdapterLanguageSelect.MyViewHolder>() {

    init {
        // Stores an inflater built from the application context in the companion object, so each
        // new adapter overwrites the one shared value. onCreateViewHolder does not read it and
        // inflates from the parent's context instead.
        inflater = curr_context.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Starts at 1, so before any tap the second row is marked. A list with one item shows no mark.
     */
    var selectedPosition  = 1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_select_language, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val data = arrLanguage[position]

        // The name and country are passed to AppUtils.setText together. A null language_country
        // throws at the !! operator.
        AppUtils.setText(holder.tvName, data.language_name, data.language_country!!)

        // Rows that are not chosen hide the check image completely instead of showing an off
        // state. Because the image is reset on every bind, a recycled row never keeps an old mark.
        if (position == selectedPosition){
            holder.checkbox.visibility = View.VISIBLE
            holder.checkbox.setImageResource(R.drawable.radio_on_blue)
        }else{
            holder.checkbox.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int {
        return arrLanguage.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var llAddVote: LinearLayout = itemView.findViewById(R.id.llAddVote)
        internal var checkbox: ImageView = itemView.findViewById(R.id.checkbox)
        internal var tvName: TextView = itemView.findViewById(R.id.tvName)


        init {

            llAddVote.setOnClickListener {
                // Records the tapped row's index. The full refresh that follows clears the mark
                // from the row chosen before.
                selectedPosition = position

                notifyDataSetChanged()
            }

        }
    }

    companion object {
        private var inflater: LayoutInflater? = null
    }
}
