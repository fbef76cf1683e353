/*
 * Shows one city's details. The city id comes in through the fragment arguments, a details request
 * is sent for it, and the JSON reply is mapped to a City and written into the text views.
 * onViewCreated fixes the order: the arguments are read before the request, so the id is set when
 * the call is built. The reply also copies the country name into the parent FragmentCityInfo's
 * city model when that fragment is the parent.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppSession
import com.google.gson.Gson
import org.json.JSONObject
import retrofit2.Call

class Fragment_Information : Fragment(),View.OnClickListener {

    lateinit var rootView:View
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    var cityID:Int = 0
    var city: City? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_information, container, false)
        // Both `!!` throw if the fragment is not attached. curr_activity is later passed to
        // APIClient.getResponse.
        curr_activity = activity!!
        curr_context = context!!

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getActionDone()
        argumentExtra()

        city_detailsAPI()
    }


    private fun argumentExtra() {
        val argument = arguments
        if (argument != null) {
            // Without the key, cityID stays 0 and the request is sent for "0".
            if (argument.containsKey("cityId"))  cityID = argument.getInt("cityId")
        }
    }


    private fun city_detailsAPI() {
        // The id is sent as text together with the session locale; for example, 42 becomes "42".
        val call: Call<String> = APIClient.getClientV2().cityDetails(MyAppSession.locale, cityID.toString() + "")
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse{
            override fun onResponse(response: String?) {
                // isAdded drops replies that arrive after the fragment has left its activity,
                // before populateData uses `view!!`.
                if (response != null && isAdded) {
                    try {
                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        // If "data" is absent, optJSONObject returns null and the toString call
                        // below throws. The catch only prints the trace, so the views stay
                        // unchanged.
                        val outerData = jsonObject.optJSONObject("data")
                        val city = Gson().fromJson(outerData.toString(), City::class.java)
                        populateData(city)
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
        })

    }

    private fun populateData(cityInfo: City?) {
        cityInfo?.let {

            val  parent= parentFragment
            // The country name is written only when the parent is a FragmentCityInfo. With any
            // other parent, only the local views are filled.
            if(parent is FragmentCityInfo){
                   parent.citymodel.country_name=cityInfo.country_name
            }
            AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tvServiceName),cityInfo.description)
            AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tvAddress),cityInfo.cityName)
            AppUtils.setText(view!!.findViewById<CircularBoldTextView>(R.id.tvEmbassyName),cityInfo.embassy_address)
            AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tvMob),cityInfo.embassy_phone_number)
            AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tvEMail),cityInfo.embassy_email)
        }



    }




    private fun getActionDone() {


    }


    override fun onClick(v: View?) {


    }
}
