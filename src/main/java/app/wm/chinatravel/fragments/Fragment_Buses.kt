/*
 * Shows one bus terminal's details from a City passed in the fragment arguments, and
 * Fragment_Bus_Viewpager uses it as the card for each terminal. onCreateView inflates
 * fragment_busses and pulls the City stored under "cityInfo" through argumentExtra. onViewCreated
 * then runs populateData to fill the text views and load the cover image. The same order matters
 * here, because populateData relies on both cityInfo and requireView.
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

class Fragment_Buses : Fragment(), View.OnClickListener {

    lateinit var rootView: View
    /**
     * Only argumentExtra assigns this lateinit property, so any read throws if the arguments
     * lacked "cityInfo".
     */
    lateinit var cityInfo: City


    lateinit var curr_activity: Activity
    lateinit var curr_context: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater!!.inflate(R.layout.fragment_busses, container, false)
        curr_activity = activity!!
        // These throw if no host is attached while the view is created.
        curr_context = context!!
        argumentExtra()
        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateData()
    }

    private fun argumentExtra() {
        var bundle = this.arguments
        if (bundle != null) {
            if (bundle.containsKey("cityInfo")) {
                // The cast throws ClassCastException if the stored value is not a City.
                cityInfo = bundle.getSerializable("cityInfo") as City
            }
        }
    }

    private fun populateData() {
        if (cityInfo != null) {
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvServiceName), cityInfo!!.description)
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvAddress), cityInfo!!.address)
            AppUtils.setText(requireView().findViewById<CircularBoldTextView>(R.id.tvPlaceAddress), cityInfo!!.name)
            // tvAddress and tvEmbassyName both receive the address.
            AppUtils.setText(requireView().findViewById<CircularBoldTextView>(R.id.tvEmbassyName), cityInfo!!.address)
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvMob), cityInfo!!.phone_number)
            // The image is looked up under "CityBusTerminals" instead of the airport path.
            var imageUrl: String = AppUtils.setImagePath(cityInfo!!.coverImage, "CityBusTerminals")
            AppUtils.loadImageCrop(imageUrl, requireView().findViewById<ImageView>(R.id.ivPlaceAddress), R.drawable.default_listing, 350, 768)


            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvEMail), cityInfo!!.email)
        }
    }

    override fun onClick(v: View?) {

    }
}
