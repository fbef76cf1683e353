/*
 * Binds a list of Sponsors into RecyclerView rows, each showing a logo and a company name.
 * RecyclerView calls onCreateViewHolder to inflate a row_sponsors row whose holder looks up its
 * two views once, then calls onBindViewHolder to fill that holder for a position. getItemCount
 * limits those positions to the list size.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Sponsors
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.SUtil

import java.util.ArrayList

class AdapterSponsors(internal var context: Activity, internal var arrSponsors: ArrayList<Sponsors>) : RecyclerView.Adapter<AdapterSponsors.MyViewHolder>() {
    internal var selected_Position: Int = 0

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal var tv_Name: TextView = view.findViewById(R.id.tv_Name) as TextView
        internal var iv_Sponsors: ImageView = view.findViewById(R.id.iv_Sponsors) as ImageView
    }

    companion object {
        private val inflater: LayoutInflater? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // Passing parent gives the row its layout params, and false leaves attaching the view to
        // the RecyclerView.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_sponsors, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val sponsors = arrSponsors.get(position)

        // The logo path is built by AppUtils.setImagePath under the "Sponsors" label before it is
        // loaded into the row's image view.
        AppUtils.loadImageCrop(AppUtils.setImagePath(sponsors.logo, "Sponsors"), holder.iv_Sponsors, R.drawable.default_listing, 70, 70)

        SUtil.setText(holder.tv_Name, sponsors.company_name)

    }

    override fun getItemCount(): Int {
        return arrSponsors.size
    }
}
