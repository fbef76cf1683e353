/*
 * Shows a list of CompanyType entries as rows that display each entry's company_type text, and
 * passes a tapped entry back to the hosting screen. Binding and clicks both read arrType by
 * position, so the list must not change without the adapter being told. Taps only do something
 * when the host activity is an AddCompanyActivity.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.AddCompanyActivity
import app.wm.chinatravel.modal.CompanyType
import kotlinx.android.synthetic.main.row_company_type.view.*

class CompanyTypeAdapter(private var currActivity: Activity, private var arrType: ArrayList<CompanyType>) :
    RecyclerView.Adapter<CompanyTypeAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyTypeAdapter.MyViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_company_type, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: CompanyTypeAdapter.MyViewHolder, position: Int) {
        val type = arrType.get(position)
        holder.itemView.tvCompanyType.setText(type.company_type)
    }

    override fun getItemCount(): Int {
        return arrType.size
    }

    inner class MyViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        init {
            // The listener is set once per holder. It reads adapterPosition at tap time, so a
            // recycled holder reports the row it currently shows.
            itemview.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                 // In any other host activity the tap is ignored.
                 if(currActivity is AddCompanyActivity)
                     (currActivity as AddCompanyActivity).selectCompany(arrType.get(adapterPosition))
                }
            })
        }
    }
}
