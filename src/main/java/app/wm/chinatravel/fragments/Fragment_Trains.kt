/*
 * Renders one railway station card from a City passed whole in the arguments under "cityinfo", the
 * same key Fragment_Train_Viewpager declares as cityKey. Nothing is fetched here. onCreateView
 * reads the argument first, and then onViewCreated fills the text views and the cover image from
 * it.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.utils.AppUtils

class Fragment_Trains : Fragment(),View.OnClickListener{
    lateinit var rootView:View
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    var cityID:Int = 0
    lateinit var cityInfo:City

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_trains, container, false)
        curr_activity = activity!!
        curr_context = context!!
        argumentExtra()

        return rootView
    }

    private fun argumentExtra() {
        val argument = arguments
        if (argument != null) {
            // cityInfo is lateinit, so if the key is missing, populateData later throws
            // UninitializedPropertyAccessException. A stored value of another type fails this cast
            // with ClassCastException.
            if (argument.containsKey("cityinfo"))  cityInfo=argument.getSerializable("cityinfo") as City

        }
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateData()
    }

    private fun populateData() {
        AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tvServiceNames),cityInfo.description)
        AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tv_Address),cityInfo.address)
        AppUtils.setText(view!!.findViewById<CircularBoldTextView>(R.id.tvPlace_Address),cityInfo.name)
        AppUtils.setText(view!!.findViewById<CircularBoldTextView>(R.id.tvEmbassy_Name),cityInfo.address)
        AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tv_Mob),cityInfo.phone_number)
        // The image path comes from AppUtils.setImagePath on coverImage and "CityRailways".
        // loadImageCrop then draws it into iv_PlaceAddress, passing R.drawable.default_listing and
        // the two size arguments.
        AppUtils.loadImageCrop(AppUtils.setImagePath(cityInfo.coverImage,"CityRailways"),view!!.findViewById<ImageView>(R.id.iv_PlaceAddress),R.drawable.default_listing,350,768)
        AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tv_EMail),cityInfo.email)
    }

    private fun getIds() {


    }



    override fun onClick(v: View?) {


    }
}
