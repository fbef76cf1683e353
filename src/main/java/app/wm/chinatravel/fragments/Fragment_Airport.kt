/*
 * Shows one airport's details taken from a City object in the fragment arguments. onCreateView
 * inflates fragment_airport and calls argumentExtra, which reads the City stored under "cityInfo".
 * onViewCreated then calls populateData, which copies the City's text fields into the layout and
 * loads its cover image. This order is required because populateData needs cityInfo already set,
 * and requireView only works after onCreateView has returned a view.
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

class Fragment_Airport : Fragment(), View.OnClickListener {

    lateinit var rootView: View
    /**
     * Because this is lateinit and only argumentExtra assigns it, reading it throws when the
     * arguments had no "cityInfo" entry.
     */
    lateinit var cityInfo: City

    lateinit var curr_activity: Activity
    lateinit var curr_context: Context

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater!!.inflate(R.layout.fragment_airport, container, false)
        // The non-null assertions throw if the fragment has no host when its view is built.
        curr_activity = activity!!
        curr_context = context!!
        argumentExtra()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getActionDone()
        populateData()
    }

    override fun onClick(v: View?) {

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
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvServiceNameAir), cityInfo!!.description)
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvAddressAir), cityInfo!!.address)
            AppUtils.setText(requireView().findViewById<CircularBoldTextView>(R.id.tvPlaceAddressAir), cityInfo!!.name)
            // The address is shown twice, in tvAddressAir and here in tvEmbassyNameAir.
            AppUtils.setText(requireView().findViewById<CircularBoldTextView>(R.id.tvEmbassyNameAir), cityInfo!!.address)
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvMobAir), cityInfo!!.phone_number)
            // The cover image name is resolved under the "CityAirports" path before loading, and
            // default_listing is the drawable passed with it.
            var imageUrl: String = AppUtils.setImagePath(cityInfo!!.coverImage, "CityAirports")
            AppUtils.loadImageCrop(imageUrl, requireView().findViewById<ImageView>(R.id.ivPlaceAddressAir), R.drawable.default_listing, 350, 768)


            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tvEMailAir), cityInfo!!.email)
        }
    }

    private fun getActionDone() {
    }
}
