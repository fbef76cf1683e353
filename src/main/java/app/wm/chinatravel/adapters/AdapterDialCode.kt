/*
 * Shows a list of countries, each row with a flag image, the country name and its dial code with a
 * leading "+", and passes the tapped country back to the hosting screen. onCreateViewHolder
 * inflates a row, the holder's init hides the arrow and sets up the click, and onBindViewHolder
 * fills the row from countryList at the bound position. The type of the host activity decides
 * which screen's selectCountry gets the tap, and a host of any other type gets no callback.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.AddCompanyActivity
import app.wm.chinatravel.activities.ChooseLocationActivity
import app.wm.chinatravel.activities.EditProfileInfoActivity
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.activities.SetupProfileActivity
import app.wm.chinatravel.activities.SignUpActivity
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.utils.AppUtils

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.row_dial_code_dropdown.view.*

class AdapterDialCode(private val currActivity: Activity, private val countryList: ArrayList<Country>) : RecyclerView.Adapter<AdapterDialCode.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_dial_code_dropdown, parent, false))
    }

    // The flag view first goes to loadImageCrop and then, in every branch, to a Picasso request
    // for the image name appended to a fixed folder path. That image is resized to 120 by 90 and
    // shows country_placeholder until it arrives.
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val country = countryList[position]
        AppUtils.loadImageCrop(country.image, holder.itemView.iv_flag, R.drawable.default_listing, 50, 80)

        if (currActivity is SetupProfileActivity || currActivity is EditProfileInfoActivity) {

            holder.itemView.tvCountryName.text = country.name
            // For example, a dialCode of 86 is shown as "+86".
            holder.itemView.tvDialCode.text = "+" + country.dialCode

            val url = "http://cdn.example/uploads/countries_images/" + country.image
            Picasso.get().load(url).resize(120, 90).placeholder(R.drawable.country_placeholder).into(holder.itemView.iv_flag)
        } else if (currActivity is ChooseLocationActivity) {

            holder.itemView.tvCountryName.text = country.name
            holder.itemView.tvDialCode.text = "+" + country.dialCode

            val url = "http://cdn.example/uploads/countries_images/" + country.image
            Picasso.get().load(url).resize(120, 90).placeholder(R.drawable.country_placeholder).into(holder.itemView.iv_flag)
        } else {
            holder.itemView.tvCountryName.text = country.name
            holder.itemView.tvDialCode.text = "+" + country.dialCode
            val url = "http://cdn.example/uploads/countries_images/" + country.image
            Picasso.get().load(url).resize(120, 90).placeholder(R.drawable.country_placeholder).into(holder.itemView.iv_flag)
        }
    }

    // Reads the size on each call, so the count follows whatever countryList holds at that moment.
    override fun getItemCount(): Int {
        return countryList.size
    }

    // Runs once per inflated row, not once per bind. The click listener therefore reads
    // adapterPosition when the tap happens instead of capturing a fixed position.
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The arrow is hidden on every row of this list.
            itemView.ivArrow.visibility = View.GONE
            // Hand the tapped country back to whichever screen hosts the list
            view.setOnClickListener {

                // The activity types are checked in this order. The first match receives the
                // country at the holder's current position.
                if (currActivity is LoginActivity) // in case of Login Activity
                    (currActivity as LoginActivity).selectCountry(countryList[adapterPosition])
                else if (currActivity is SignUpActivity)
                    (currActivity as SignUpActivity).selectCountry(countryList[adapterPosition])
                else if (currActivity is SetupProfileActivity)
                    (currActivity as SetupProfileActivity).selectCountry(countryList[adapterPosition])
                else if (currActivity is EditProfileInfoActivity)
                    (currActivity as EditProfileInfoActivity).selectCountry(countryList[adapterPosition])
                else if (currActivity is ChooseLocationActivity)
                    (currActivity as ChooseLocationActivity).selectCountry(countryList[adapterPosition])
                else if (currActivity is AddCompanyActivity)
                    (currActivity as AddCompanyActivity).selectCountry(countryList[adapterPosition])

            }
        }
    }
}
