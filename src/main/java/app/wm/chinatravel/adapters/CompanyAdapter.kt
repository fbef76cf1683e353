/*
 * Lists companies as rows showing logo, name, type, country flag and name, registration number and
 * rating. Binding reads one Company from arrCompany by position and fills the row through
 * findViewById lookups on every bind. Images load through AppUtils and Picasso. A tap on a row
 * hands that same Company and its position to CompanyDetailActivity.open.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.CompanyDetailActivity
import app.wm.chinatravel.modal.Company
import app.wm.chinatravel.netutils.AppConstant
import app.wm.chinatravel.utils.AppUtils

import com.github.siyamed.shapeimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.ArrayList

class CompanyAdapter(internal var currActivity: Activity, internal var arrCompany: ArrayList<Company>) :
    RecyclerView.Adapter<CompanyAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_shipping_company, parent, false)
        return MyViewHolder(view)
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // The position is read when the click happens, so it follows the row the holder
                // currently shows rather than the row it was first bound to.
                val company = arrCompany[adapterPosition]
                CompanyDetailActivity.open(currActivity, company, adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int {
        return arrCompany.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val company = arrCompany[position]

        // The logo and flag file names both go through AppUtils.setImagePath with the same folder
        // argument, and each falls back to its own placeholder drawable.
        val userProfileUrl = AppUtils.setImagePath(company.logo, "UserProfileImg")
        AppUtils.loadImageInside(
            userProfileUrl,
            holder.itemView.findViewById<View>(R.id.ivCompanyImage) as RoundedImageView,
            R.drawable.company_logo,
            100,
            100
        )
        holder.itemView.findViewById<TextView>(R.id.tvCompanyName).text = company.name
        holder.itemView.findViewById<TextView>(R.id.tvCompanyType).text = company.type

        val countryImage = AppUtils.setImagePath(company.countryImage, "UserProfileImg")
        AppUtils.loadImageInside(
            countryImage,
            holder.itemView.findViewById<View>(R.id.ivCountryFlag) as ImageView,
            R.drawable.country_placeholder,
            20,
            20
        )
        holder.itemView.findViewById<TextView>(R.id.tvCountryName).text = company.countryName
        holder.itemView.findViewById<TextView>(R.id.tvCompanyNumber).text = company.registrationNumber
        // rating must be non-null here, or the !! throws during binding; the bar's value is then
        // written back into the model as an Int.
        holder.itemView.findViewById<RatingBar>(R.id.ratingBar).rating = company.rating!!.toFloat()
        company.rating = holder.itemView.findViewById<RatingBar>(R.id.ratingBar).rating.toInt()

        // Loads the flag into the same ImageView as the AppUtils call above, resized to 120 by 90,
        // with the country placeholder shown meanwhile.
        Picasso.get()
            .load("http://images.example/uploads/countries_images/" + company.countryImage)
            .resize(120, 90)
            .placeholder(R.drawable.country_placeholder)
            .into(holder.itemView.findViewById<View>(R.id.ivCountryFlag) as ImageView)

        val type = company.type

        // Replaces the raw type text set earlier with a string resource when type matches one of
        // four constants; any other value, including null, leaves the raw text in place.
        if (type == AppConstant.COMPANY_TYPE_CUSTOM_CLEARANCE) {
            holder.itemView.findViewById<TextView>(R.id.tvCompanyType).setText(R.string.custom_clearance)
        } else if (type == AppConstant.COMPANY_TYPE_SHIPPING_COMPANY) {
            holder.itemView.findViewById<TextView>(R.id.tvCompanyType).setText(R.string.shipping_company)
        } else if (type == AppConstant.COMPANY_TYPE_CHINESE_COMPANY) {
            holder.itemView.findViewById<TextView>(R.id.tvCompanyType).setText(R.string.chinese_company)
        } else if (type == AppConstant.COMPANY_TYPE_TOURIST_OFFICE) {
            holder.itemView.findViewById<TextView>(R.id.tvCompanyType).setText(R.string.tourist_office)
        }
    }
}
