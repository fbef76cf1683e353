/*
 * Shows a list of cities in a RecyclerView and, when a row is tapped, fetches that city's
 * categories from the API, caches the raw reply in preferences and looks for the category whose
 * template type equals actionReceived. A match opens the matching screen, either as a new activity
 * or, for the "6_3" and "6_4" codes, as a fragment handed to cityContainer; no match shows a "not
 * available" toast instead. The network callback fills arrCityCategories and categryId, and
 * openActionTab then reads them. So categryId must be set before openActionTab runs, and
 * catgryType is only assigned inside the branches that use it.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.EntertainmentActivity
import app.wm.chinatravel.activities.EventsActivity
import app.wm.chinatravel.activities.HotelActivity
import app.wm.chinatravel.activities.MosquesActivity
import app.wm.chinatravel.activities.RestaurantActivity
import app.wm.chinatravel.activities.ShoppingActivity
import app.wm.chinatravel.activities.ThingsToDoActivity
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.fragments.BusinessFragment
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.TouristsFragment
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * actionReceived is a var holding a template-type code compared as a string ("1" to "5", "6_1" to
 * "6_4"); changing it affects every later tap. A null cityContainer only matters for the two
 * fragment codes, where the fragment is built but never shown.
 */
class AdapterActionSections(private val currActivity: Activity, internal val cityList: ArrayList<City>, private val cityContainer: CityContainer?, var actionReceived: String) : RecyclerView.Adapter<AdapterActionSections.MyViewHolder>() {
    /**
     * Being lateinit, reading this before any branch below has assigned it throws; it holds either
     * the screen header or the toast label.
     */
    lateinit var catgryType: String
    /**
     * Shared across taps: a successful parse clears and refills it, so it always reflects the most
     * recently parsed city.
     */
    internal var arrCityCategories = ArrayList<TagsModel>()
    /**
     * Zero is the "no matching category" marker, so a real category whose id is 0 is treated as
     * absent.
     */
    var categryId: Int = 0

    init {
        inflater = currActivity.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * The result arrives later in the RetrofitResponse callback; nothing is returned, and the city
     * row only triggers the request.
     */
    internal fun callCityDetails(city: City) {

        // The request is keyed by the session locale and the tapped city's id.
        val callCItyCategories = APIClient.clientV2.getCityCategories(MyAppSession.locale, city.id)
        APIClient.getResponse(callCItyCategories, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(apiResponse: String?) {
                // A null reply ends the tap silently, with no toast and no navigation.
                if (apiResponse != null) {
                    try {
                        val response = JSONObject(apiResponse)

                        val prefs = MyAppPreferences.getInstance(currActivity)
                        // For a city with id 7 the key is "cityDetailsResponse_7". The reply is
                        // saved before any parsing, so even a reply whose parsing fails below is
                        // still cached.
                        val prefName = "cityDetailsResponse_" + city.id
                        prefs.saveInPreference(prefName, apiResponse.toString())
                        // optJSONObject yields null when "data" is missing; the dereference on the
                        // next line then throws, the catch block absorbs it, and the user sees
                        // nothing.
                        val jsonObjectData = response.optJSONObject("data")

                        val more = jsonObjectData.optInt("more")
                        val message = response.optString("message")

                        // getJSONArray throws JSONException if the nested "data" array is missing,
                        // which also ends in the catch block.
                        val arraycategory = jsonObjectData.getJSONArray("data")
                        val gson = Gson()
                        // The anonymous TypeToken subclass keeps the generic ArrayList<TagsModel>
                        // type at runtime so Gson can build the typed list.
                        val itemType = object : TypeToken<ArrayList<TagsModel>>() {

                        }.type
                        val catArray = gson.fromJson<ArrayList<TagsModel>>(arraycategory.toString(), itemType)

                        // When Gson returns null the previous city's categories stay in the list
                        // and are still searched below.
                        if (catArray != null) {
                            arrCityCategories.clear()
                            arrCityCategories.addAll(catArray)
                            // Local "News" entry appended after the server categories
                            val tagsModel = TagsModel()
                            tagsModel.categoryName = "News"
                            tagsModel.templateType = "-1"
                            tagsModel.permission = 2

                            arrCityCategories.add(tagsModel)
                        }

                        // Reset on every reply so an id found for an earlier city or tap cannot
                        // open a screen for this one.
                        categryId = 0
                        if (arrCityCategories.size > 0)
                            for (i in arrCityCategories.indices) {
                                val tagsModel = arrCityCategories[i]
                                // If several categories share the template type, the last one in
                                // the list sets categryId. With no match, categryId stays 0.
                                if (actionReceived == tagsModel.templateType) {
                                    categryId = tagsModel.id
                                }
                            }

                        // Example: with actionReceived "3" and categories of template types "1"
                        // and "3" with ids 10 and 12, categryId becomes 12 and HotelActivity
                        // opens. With no "3" entry the "3" branch below shows the hotels toast.
                        if (categryId != 0) {
                            openActionTab(city)

                        } else if (actionReceived == "1") {
                            catgryType = currActivity.getString(R.string.thingsToDo_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "2") {
                            catgryType = currActivity.getString(R.string.events_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "3") {
                            catgryType = currActivity.getString(R.string.HotelsType_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "4") {
                            catgryType = currActivity.getString(R.string.Restaurant_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "5") {
                            catgryType = currActivity.getString(R.string.Mosques_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "6_1") {
                            catgryType = currActivity.getString(R.string.Shopping_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "6_2") {
                            catgryType = currActivity.getString(R.string.Entertainment_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "6_3") {
                            catgryType = currActivity.getString(R.string.Tourists_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        } else if (actionReceived == "6_4") {
                            catgryType = currActivity.getString(R.string.Business_NA)
                            Toast.makeText(currActivity, catgryType + " " + currActivity.getString(R.string.not_available), Toast.LENGTH_LONG).show()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

    }

    /**
     * Expects a non-zero categryId. Every branch passes the same four values: the localized
     * header, the category id, the city id and the City object. Codes "1" to "6_2" start an
     * activity, and "6_3" and "6_4" swap a fragment into cityContainer.
     */
    private fun openActionTab(city: City) {
        if (actionReceived == "1") {
            catgryType = currActivity.getString(R.string.thingsToDoType)
            val thingsToDoIntent = Intent(currActivity, ThingsToDoActivity::class.java)
            thingsToDoIntent.putExtra("header", catgryType)
            thingsToDoIntent.putExtra("categoryId", categryId)
            thingsToDoIntent.putExtra("cityId", city.id)
            // City is stored as a Serializable extra, the same type the fragment branches pass to
            // putSerializable.
            thingsToDoIntent.putExtra("city", city)
            currActivity.startActivity(thingsToDoIntent)
        } else if (actionReceived == "2") {
            catgryType = currActivity.getString(R.string.eventsType)
            val eventActivity = Intent(currActivity, EventsActivity::class.java)
            eventActivity.putExtra("header", catgryType)
            eventActivity.putExtra("categoryId", categryId)
            eventActivity.putExtra("cityId", city.id)
            eventActivity.putExtra("city", city)
            currActivity.startActivity(eventActivity)
        } else if (actionReceived == "3") {
            catgryType = currActivity.getString(R.string.HotelsType)
            val hotelActivity = Intent(currActivity, HotelActivity::class.java)
            hotelActivity.putExtra("header", catgryType)
            hotelActivity.putExtra("categoryId", categryId)
            hotelActivity.putExtra("cityId", city.id)
            hotelActivity.putExtra("city", city)
            currActivity.startActivity(hotelActivity)

        } else if (actionReceived == "4") {
            catgryType = currActivity.getString(R.string.RestaurantType)
            // The variable name is reused from the hotel branch, but this intent targets
            // RestaurantActivity; the later branches do the same with their own activity classes.
            val hotelActivity = Intent(currActivity, RestaurantActivity::class.java)
            hotelActivity.putExtra("header", catgryType)
            hotelActivity.putExtra("categoryId", categryId)
            hotelActivity.putExtra("cityId", city.id)
            hotelActivity.putExtra("city", city)
            currActivity.startActivity(hotelActivity)

        } else if (actionReceived == "5") {
            catgryType = currActivity.getString(R.string.MosquesType)
            val hotelActivity = Intent(currActivity, MosquesActivity::class.java)
            hotelActivity.putExtra("header", catgryType)
            hotelActivity.putExtra("categoryId", categryId)
            hotelActivity.putExtra("cityId", city.id)
            hotelActivity.putExtra("city", city)
            currActivity.startActivity(hotelActivity)

        } else if (actionReceived == "6_1") {
            catgryType = currActivity.getString(R.string.ShoppingType)
            val hotelActivity = Intent(currActivity, ShoppingActivity::class.java)
            hotelActivity.putExtra("header", catgryType)
            hotelActivity.putExtra("categoryId", categryId)
            hotelActivity.putExtra("cityId", city.id)
            hotelActivity.putExtra("city", city)
            currActivity.startActivity(hotelActivity)

        } else if (actionReceived == "6_2") {
            catgryType = currActivity.getString(R.string.EntertainmentType)
            val hotelActivity = Intent(currActivity, EntertainmentActivity::class.java)
            hotelActivity.putExtra("header", catgryType)
            hotelActivity.putExtra("categoryId", categryId)
            hotelActivity.putExtra("cityId", city.id)
            hotelActivity.putExtra("city", city)
            currActivity.startActivity(hotelActivity)

        } else if (actionReceived == "6_3") {
            catgryType = currActivity.getString(R.string.TouristsType)
            // The fragment receives its values as Bundle arguments under the same keys the
            // activity branches use for their extras.
            val homeFragmentTab = TouristsFragment()
            val args = Bundle()
            args.putString("header", catgryType)
            args.putInt("categoryId", categryId)
            args.putInt("cityId", city.id)
            args.putSerializable("city", city)
            homeFragmentTab.arguments = args
            // With a null cityContainer the safe call skips the switch, and the tap has no visible
            // effect.
            cityContainer?.changeFragment(homeFragmentTab)

        } else if (actionReceived == "6_4") {
            catgryType = currActivity.getString(R.string.BusinessType)
            val homeFragmentTab = BusinessFragment()
            val args = Bundle()
            args.putString("header", catgryType)
            args.putInt("categoryId", categryId)
            args.putInt("cityId", city.id)
            args.putSerializable("city", city)
            homeFragmentTab.arguments = args
            cityContainer?.changeFragment(homeFragmentTab)
        }
    }

    /**
     * Inflating with the parent but attachToRoot false lets the row take the RecyclerView's layout
     * params while the RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterActionSections.MyViewHolder {
        val context = parent.context
        val inflater:LayoutInflater = LayoutInflater.from(context)
        val cityView = inflater.inflate(R.layout.row_city, parent, false)
        return MyViewHolder(cityView)
    }

    override fun onBindViewHolder(holder: AdapterActionSections.MyViewHolder, position: Int) {

        // Each row shows the city's cover image, its name and its temperature as plain text.
        val city = cityList[position]
        // The cover image path is built with the "Cities" folder, and default_listing is the
        // placeholder passed to the crop loader.
        val imagePath = AppUtils.setImagePath(city.coverImage, "Cities")
        AppUtils.loadImageCrop(imagePath, holder.itemView.findViewById(R.id.ivCity) as ImageView, R.drawable.default_listing, 320, 512)
        (holder.itemView.findViewById(R.id.tvCityName) as CircularBoldTextView).text = city.cityName
        (holder.itemView.findViewById(R.id.tv_CityTemperature) as CircularBoldTextView).text = city.temperature.toString()

    }

    /**
     * One row per city; an empty cityList shows no rows.
     */
    override fun getItemCount(): Int {
        return cityList.size
    }

    /**
     * Declared inner so the click handler can reach cityList and callCityDetails on the enclosing
     * adapter.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The listener is attached once when the holder is created. It reads adapterPosition
            // at click time, so a recycled holder opens whatever city it currently shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Every tap sends a fresh request, so repeated taps can trigger several
                    // replies and several screen launches.
                    callCityDetails(cityList[adapterPosition])
                }
            })
        }
    }

    companion object {
        private lateinit var inflater: LayoutInflater
    }
}
