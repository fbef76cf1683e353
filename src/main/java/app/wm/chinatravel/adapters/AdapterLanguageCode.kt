/*
 * Lists language names in a row layout that also has a flag, a dial code and an arrow, and hides
 * those three so only the name shows. A tapped row's language object goes back to the hosting
 * activity through its setMyLanguage method. That happens only when the activity is an
 * EditProfileInfoActivity or a SetupProfileActivity. Under any other activity the click does
 * nothing.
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
import app.wm.chinatravel.activities.EditProfileInfoActivity
import app.wm.chinatravel.activities.SetupProfileActivity
import app.wm.chinatravel.modal.language

import java.util.ArrayList

class AdapterLanguageCode(private val currActivity: Activity, private val countryList: ArrayList<language>) : RecyclerView.Adapter<AdapterLanguageCode.MyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_dial_code_dropdown, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val dialCountry = countryList[position]

        // Each bind hides the flag and dial-code views again, so they stay hidden in every
        // recycled row.
        holder.itemView.findViewById<ImageView>(R.id.iv_flag).visibility = View.GONE
        holder.itemView.findViewById<TextView>(R.id.tvDialCode).visibility = View.GONE
        holder.itemView.findViewById<TextView>(R.id.tvCountryName).text = dialCountry.lang

    }


    override fun getItemCount(): Int {
        return countryList.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The arrow is hidden once, when the holder is created, rather than on each bind.
            itemView.findViewById<ImageView>(R.id.ivArrow).visibility = View.GONE
            itemView.setOnClickListener {

                // The is-checks smart-cast currActivity, which works because it is a private val.
                // The when has no else branch, so any other host activity ignores the click.
                when(currActivity){
                    is EditProfileInfoActivity->{
                        currActivity.setMyLanguage(countryList[adapterPosition])
                    }
                    is SetupProfileActivity->{
                        currActivity.setMyLanguage(countryList[adapterPosition])
                    }
                }

            }
        }
    }
}
