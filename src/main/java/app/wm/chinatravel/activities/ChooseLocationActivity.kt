/*
 * Lets the user pick a country and then one of its cities for the Feed passed in, and returns the
 * choice to the caller as an activity result. Countries come from the MyAppPreferences cache or,
 * if none are cached, from the API, which also fills the cache. Tapping a picker opens a dialog
 * listing countries or cities, and selectCountry then stores the chosen entry. Choosing a country
 * clears the city and loads that country's cities, and a late city response for an earlier country
 * is ignored. Skip broadcasts the feed instead of returning a location.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterDialCode
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Serializable
import java.lang.reflect.Type

import kotlinx.android.synthetic.main.activity_create_post_confirmation.*

import org.json.JSONObject

class ChooseLocationActivity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    /**
     * Read from the "feed" extra in onCreate and only used again by the skip action's broadcast.
     */
    private lateinit var feed: Feed
    private var countries: ArrayList<Country> = arrayListOf()
    /**
     * Cities of the currently chosen country; emptied on every country change until getCities
     * fills it again.
     */
    private var cities: ArrayList<Country> = arrayListOf()

    private var dialog: AlertDialog? = null
    private var countryName = ""
    private var cityName = ""
    /**
     * An id of 0 means nothing has been chosen yet, and both the post button and checkValidation
     * test for it.
     */
    private var countryId = 0
    private var cityId = 0
    /**
     * Tells selectCountry whether the picked entry fills the country fields or the city fields, so
     * it must be set before a dialog opens.
     */
    private var isCountrySelected = true


    companion object {
        /**
         * Starts the screen for a result with request code 129, so the caller's onActivityResult
         * must check that code.
         */
        fun open(activity: Activity, feed: Feed) {
            val intent = Intent(activity, ChooseLocationActivity::class.java)
            intent.putExtra("feed", feed)
            activity.startActivityForResult(intent, 129)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post_confirmation)
        feed = intent.getSerializableExtra("feed") as Feed

        setActions()

        // With no cached list, countries stays empty until getCountries answers, so a country
        // dialog opened before then shows no rows.
        if (MyAppPreferences.getInstance(currActivity).countries != null) {
            countries = MyAppPreferences.getInstance(currActivity).countries!!
        } else {
            getCountries()
        }
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        btnPostNow.setOnClickListener(this)
        llPickCountry.setOnClickListener(this)
        llPickCity.setOnClickListener(this)
        ivSkip.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btnPostNow -> {
                // A country is enough to return RESULT_OK; cityId may still be 0 and cityName
                // empty.
                if (countryId != 0) {
                    val i = Intent();
                    i.putExtra("countryId", countryId)
                    i.putExtra("cityId", cityId)
                    i.putExtra("countryName", countryName)
                    i.putExtra("cityName", cityName)
                    setResult(Activity.RESULT_OK, i)
                    onBackPressed()
                }else {
                    setResult(Activity.RESULT_CANCELED, Intent())
                    onBackPressed()
                }

            }
            R.id.ivBack -> onBackPressed()
            R.id.llPickCountry -> {
                isCountrySelected = true
                setCountry(countries)
            }
            R.id.llPickCity -> {
                isCountrySelected = false
                // Shows a toast instead of an empty dialog when no country is chosen yet or its
                // cities have not arrived.
                if (this.cities.size > 0)
                    setCountry(this.cities)
                else
                    Toast.makeText(currActivity, getString(R.string.city_not_found), Toast.LENGTH_LONG).show()
            }

            R.id.ivSkip -> {
                val intent = Intent("upload.post.receiver")
                intent.putExtra("feed", feed as Serializable)
                sendBroadcast(intent)
                // RESULT_OK is sent with no data Intent here, unlike the post button.
                setResult(Activity.RESULT_OK)
                onBackPressed()
            }

        }
    }

    /**
     * Returns true only when both ids are set; the city check can turn the country's true back to
     * false. Example: countryId 5 and cityId 0 gives false and shows only the city error.
     */
    private fun checkValidation(): Boolean {
        var isValid = false
        if (countryId == 0) {
            tvErrCountry.visibility = View.VISIBLE
            isValid = false
        } else {
            tvErrCountry.visibility = View.GONE
            isValid = true
        }

        if (cityId == 0) {
            tvErrCity.visibility = View.VISIBLE
            isValid = false
        } else {
            tvErrCity.visibility = View.GONE
        }
        return isValid
    }

    private fun getCountries() {
        val call = APIClient.getClientV2().getCountries(MyAppSession.getLocale())
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A null response or a parse error leaves countries and the cache as they were.
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val jsonObjectData = jsonObject.optJSONObject("data")
                        val jsonARData = jsonObjectData.getJSONArray("data")
                        val type: Type = object : TypeToken<ArrayList<Country?>?>() {}.type
                        val gson = Gson()
                        val responseCountry: ArrayList<Country> = gson.fromJson(jsonARData.toString(), type)
                        MyAppPreferences.getInstance(currActivity).saveCountries(responseCountry)
                        countries = responseCountry
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })
    }

    /**
     * Picks the countries whose isoCode matches the session ISO, ignoring case, and selects each
     * as a country. Every match resets the city and starts a getCities call, so the last match is
     * the one that stays.
     */
    private fun setCountries() {
        val listCountry = ArrayList<Country>()

        countries.forEach {
            if (it.isoCode.equals(MyAppSession.getIso(), true)) {
                listCountry.add(it)
            }
        }

        for (location in listCountry) {
            isCountrySelected = true
            selectCountry(location)
        }
    }

    fun selectCountry(country: Country) {
        // Closes the picker dialog that setCountry stored, if it is still showing.
        if (dialog != null) {
            if (dialog!!.isShowing) dialog!!.dismiss()
        }
        if (isCountrySelected) {
            tvCountryName.text = country.name
            countryId = country.id
            countryName = country.name
            // The old city belongs to the previous country, so the city fields and list are reset
            // before loading the new country's cities.
            tvCityName.setText("")
            cityId = 0
            cityName = ""
            cities.clear()
            getCities()
        } else {
            tvCityName.text = country.name
            cityId = country.id
            cityName = country.name
        }

    }

    /**
     * Builds a full-screen dialog with a transparent background that lists the given entries. It
     * is stored in dialog so that selectCountry can close it, and tapping RlMain also closes it.
     */
    private fun setCountry(mArrListCountries: ArrayList<Country>) {
        val alertDialog = AlertDialog.Builder(currActivity!!)
        val factory = layoutInflater
        val view = factory.inflate(R.layout.dialog_dial_code, null, false)
        alertDialog.setView(view)
        dialog = alertDialog.create()
        dialog?.show()
        view.findViewById<RecyclerView>(R.id.rvDialog).layoutManager = LinearLayoutManager(currActivity)
        var countryAdapter = AdapterDialCode(currActivity!!, mArrListCountries)
        view.findViewById<RecyclerView>(R.id.rvDialog).setAdapter(countryAdapter)
        view.findViewById<RelativeLayout>(R.id.RlMain).setOnClickListener {
            if (dialog != null) dialog?.dismiss()
        }
        val display = dialog?.window
        display!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        display!!.setGravity(Gravity.CENTER)

        display.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    private fun getCities() {
        // Captures the country this request is for, so the response can be matched against the
        // country chosen when it arrives.
        val requestedCountryId = countryId
        val call = APIClient.getClientV2().getCities(MyAppSession.getLocale(), requestedCountryId)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val jsonObjectData = jsonObject.optJSONObject("data")
                        val jsonARData = jsonObjectData.getJSONArray("data")
                        val type: Type = object : TypeToken<ArrayList<Country?>?>() {}.type
                        val gson = Gson()
                        val responseCountry: ArrayList<Country> = gson.fromJson(jsonARData.toString(), type)

                        // Drops stale responses. Example: the user picks country 3 and then 7, and
                        // 3's cities arrive last; 3 != 7, so cities stays for 7.
                        if (requestedCountryId == countryId) cities = responseCountry

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })
    }

}
