/*
 * Shows a list of BusinessDays in a RecyclerView, one row per entry. onCreateViewHolder inflates
 * row_workinghours, and onBindViewHolder writes the day into tvDays and the opening and closing
 * times, joined by a hyphen, into tvStart_End_Time.
 */
package app.wm.chinatravel.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.BusinessDays
import app.wm.chinatravel.utils.AppUtils

class AdapterWorkingHours(internal var context: Context, internal var arrWorkingHours: ArrayList<BusinessDays>) : RecyclerView.Adapter<AdapterWorkingHours.MyViewHolder>() {
    internal var selected_Position: Int = 0

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tvDays: TextView = view.findViewById(R.id.tvDays)
        internal var tvStart_End_Time: TextView = view.findViewById(R.id.tvStart_End_Time)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_workinghours, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val businessDay = arrWorkingHours[position]
        AppUtils.setText(holder.tvDays, businessDay.day)
        // The times are joined with no spaces, so open_time "09:00" and close_time "18:00" show as
        // "09:00-18:00".
        AppUtils.setText(holder.tvStart_End_Time, businessDay.open_time + "-" + businessDay.close_time)
    }

    override fun getItemCount(): Int {
        // The row count is read from the list on each call, so changes made to arrWorkingHours
        // appear only after the adapter is notified.
        return arrWorkingHours.size
    }

    companion object {

        private val inflater: LayoutInflater? = null
    }
}
