/*
 * Shows one city card, built from the City passed under "cityModal". It then refreshes that same
 * City object from a details call and a weather call, and each callback redraws through setData.
 * Clicks go through onClick, which opens other screens, steps the parent FragmentCity's pager, and
 * requires a logged-in user before like, unlike or check-in. Expanding marks this card as the
 * parent's selected detail, shows its categories and asks the container to show back;
 * onBackPressed clears the expanded flag and hides the panel. Each network callback checks that
 * the response is non-null and the fragment is still added before it touches state or views.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.CityFeedsActivity
import app.wm.chinatravel.activities.VisitedFriendsActivity
import app.wm.chinatravel.adapters.AdapterCityCategories
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.Keys
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * One city card of FragmentCity's pager: header, counts, weather, like/unlike, share, check-in;
 * tapping the image expands it into the city's categories, and back collapses it.
 */
class FragmentCityDetails : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView before anything reads it, then changed in place by the network
     * callbacks. The same object is put into the bundles built in openInContainer.
     */
    lateinit var city: City
    var rootView: View? = null
    private lateinit var currActivity: Activity
    /**
     * Kept for the life of the fragment, and cleared and refilled each time categories arrive.
     */
    private val categories = ArrayList<TagsModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_city_details, container, false)
        // Throws if the fragment is not attached. It is captured once so that callbacks running
        // later use the same activity.
        currActivity = activity!!
        city = arguments!!.getSerializable("cityModal") as City
        // All eleven ids must exist in fragment_city_details, otherwise findViewById returns null
        // and setting the listener fails.
        for (id in intArrayOf(R.id.ivCity, R.id.btnHeaderLike, R.id.btnHeaderUnlike, R.id.tvShare, R.id.tvCheckIn,
                R.id.tvInfo, R.id.tvMoreCategories, R.id.tvCityFeeds, R.id.tvFriendVisits, R.id.btnBack, R.id.btnNext))
            rootView!!.findViewById<View>(id).setOnClickListener(this)
        val rvCategories = rootView!!.findViewById<RecyclerView>(R.id.rvCategories)
        // A three-column grid. Its adapter is attached only when expand receives categories.
        rvCategories.layoutManager = GridLayoutManager(currActivity, 3)
        // setData runs first, so the card shows whatever the argument City already carries before
        // the two calls overwrite parts of it.
        setData()
        getCityDetails()
        getWeather()
        return rootView
    }

    private fun setData() {
        // Does nothing once there is no view, for example when a callback arrives after the view
        // is gone.
        val view = rootView ?: return
        AppUtils.loadImageCrop(AppUtils.setImagePath(city.coverImage, "Cities"), view.findViewById(R.id.ivCity), R.drawable.default_listing, 320, 512)
        var name = city.cityName ?: ""
        // A non-empty country is appended after a comma. For example, "Xi'an" and "China" give
        // "Xi'an, China".
        if (city.country_name != "") name = "$name, ${city.country_name}"
        view.findViewById<TextView>(R.id.tvCityName).text = name
        // The temperature shows only once weatherIcon is non-empty. For example, 22 is shown as
        // "22°", and an empty icon leaves the field blank.
        view.findViewById<TextView>(R.id.tvCityTemperature).text = if (city.weatherIcon != "") "${city.temperature}\u00B0" else ""
        view.findViewById<TextView>(R.id.tvLikes).text = "${city.likes} ${getString(R.string.likes)}"
        view.findViewById<TextView>(R.id.tvShares).text = "${city.shares} ${getString(R.string.shares)}"
        view.findViewById<TextView>(R.id.tvVisits).text = "${city.visits} ${getString(R.string.visits)}"
        view.findViewById<TextView>(R.id.tvPosts).text = "${city.totalPosts} ${getString(R.string.posts)}"
        view.findViewById<TextView>(R.id.tvFriendVisits).text = "${city.totalFriendVisits} ${getString(R.string.visited_friends)}"
        // Exactly one of the two buttons is visible. When isLiked is 0 the unlike button shows;
        // any other value shows the like button.
        view.findViewById<ImageView>(R.id.btnHeaderUnlike).visibility = if (city.isLiked == 0) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.btnHeaderLike).visibility = if (city.isLiked == 0) View.GONE else View.VISIBLE
    }

    private fun getCityDetails() {
        val call = APIClient.getClientV2().cityDetails(MyAppSession.getLocale(), city.id.toString())
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // If the response comes after the fragment is removed, it is dropped.
                if (response != null && isAdded) {
                    try {
                        val details = Gson().fromJson(JSONObject(response).getJSONObject("data").toString(), City::class.java)
                        // Only these fields are copied into city rather than replacing the object.
                        // That way the temperature and icon written by getWeather survive,
                        // whichever response arrives first.
                        city.country_name = details.country_name
                        city.likes = details.likes
                        city.isLiked = details.isLiked
                        city.shares = details.shares
                        city.visits = details.visits
                        city.totalFriendVisits = details.totalFriendVisits
                        setData()
                    } catch (e: Exception) {
                        // A malformed or missing "data" object is caught and logged, and the card
                        // keeps its earlier values.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun getWeather() {
        // Looks up the weather by the city's latitude and longitude.
        val call = APIClient.getClientV2().getWeather(city.latitude, city.longitude, Keys.APPID)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && isAdded) {
                    try {
                        // Converts the "main.temp" value to whole Celsius. For example, 295.4 −
                        // 273.15 = 22.25, which rounds to 22.
                        val weather = JSONObject(response)
                        // Kelvin, as the weather service reports it
                        city.temperature = Math.round(weather.getJSONObject("main").getDouble("temp") - 273.15).toInt()
                        // The icon comes from the first entry of the "weather" array. optString
                        // returns an empty string when "icon" is absent, which keeps the
                        // temperature hidden.
                        city.weatherIcon = weather.getJSONArray("weather").getJSONObject(0).optString("icon")
                        setData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onClick(v: View) {
        // Read on every click, but only the last branch uses it. A null user means nobody is
        // logged in.
        val user = MyAppPreferences.getInstance(currActivity).userDetails
        when (v.id) {
            R.id.ivCity -> expand()
            // Argument keys are case-sensitive. FragmentCityInfo is given "CityModal", while the
            // categories screen and this card use "cityModal".
            R.id.tvInfo -> openInContainer(FragmentCityInfo(), "CityModal")
            R.id.tvMoreCategories -> openInContainer(FragmentCityCategories(), "cityModal")
            R.id.tvCityFeeds -> CityFeedsActivity.open(currActivity, city.id, city.cityName)
            R.id.tvFriendVisits -> VisitedFriendsActivity.open(currActivity, city.id, city.cityName)
            R.id.tvShare -> shareCity()
            // FragmentCity's pager does not swipe; it loads more cities as the last ones show
            R.id.btnNext -> cityPager().currentItem += 1
            R.id.btnBack -> cityPager().currentItem -= 1
            else -> if (user == null) MyAppSession.openLoginActivity(currActivity) else when (v.id) {
                // The unlike button is the one shown while the city is not liked, so tapping it
                // sends a like. The like button sends an unlike.
                R.id.btnHeaderUnlike -> likeCity(true)
                R.id.btnHeaderLike -> likeCity(false)
                R.id.tvCheckIn -> checkIn()
            }
        }
    }

    /**
     * Throws unless this fragment sits inside a parent whose view holds vpCity.
     */
    private fun cityPager() = parentFragment!!.view!!.findViewById<ViewPager>(R.id.vpCity)

    /**
     * Bundles the current city under the given key and hands the screen to the grandparent, which
     * must be a CityContainer or the cast fails.
     */
    private fun openInContainer(fragment: Fragment, key: String) {
        val args = Bundle()
        args.putSerializable(key, city)
        fragment.arguments = args
        (parentFragment!!.parentFragment as CityContainer).changeFragment(fragment)
    }

    /**
     * Shows the city's categories under the card; FragmentCity and HomeActivity's back press
     * collapse it through onBackPressed.
     */
    private fun expand() {
        // The parent must be a FragmentCity. Storing this card as selectedCityDetail is how the
        // parent finds the card to collapse.
        val parent = parentFragment as FragmentCity
        parent.selectedCityDetail = this
        parent.isExpended = true
        (parent.parentFragment as CityContainer).showBack()
        // The panel becomes visible before the categories load, so it stays empty until the
        // response arrives. Every tap fetches the categories again.
        rootView!!.findViewById<View>(R.id.llExpanded).visibility = View.VISIBLE
        val call = APIClient.getClientV2().getCityCategories(MyAppSession.getLocale(), city.id)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && isAdded) {
                    try {
                        // The list sits two levels deep, at data.data.
                        val array = JSONObject(response).getJSONObject("data").getJSONArray("data")
                        val list = Gson().fromJson<ArrayList<TagsModel>>(array.toString(), object : TypeToken<ArrayList<TagsModel>>() {}.type)
                        categories.clear()
                        categories.addAll(list)
                        // A new adapter is attached on each load and shares the categories list.
                        rootView!!.findViewById<RecyclerView>(R.id.rvCategories).adapter = AdapterCityCategories(currActivity, categories, this@FragmentCityDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Hides the panel and clears the parent's expanded flag. It leaves selectedCityDetail set, and
     * rootView?. skips the hiding step when there is no view.
     */
    fun onBackPressed() {
        val parent = parentFragment as FragmentCity
        parent.isExpended = false
        rootView?.findViewById<View>(R.id.llExpanded)?.visibility = View.GONE
    }

    /**
     * The count and flag change only after a response arrives. For example, liking at 41 likes
     * sets isLiked to 1 and shows 42; unliking goes back to 0 and 41.
     */
    private fun likeCity(like: Boolean) {
        val call = if (like) APIClient.getClientV2().likeCity(MyAppSession.getLocale(), city.id)
        else APIClient.getClientV2().unlikeCity(MyAppSession.getLocale(), city.id)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && isAdded) {
                    city.isLiked = if (like) 1 else 0
                    city.likes += if (like) 1 else -1
                    setData()
                }
            }
        })
    }

    private fun shareCity() {
        val call = APIClient.getClientV2().shareCity(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), city.id)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && isAdded) {
                    // The share count rises before the chooser opens, and the city name is the
                    // shared text.
                    city.shares += 1
                    setData()
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    intent.putExtra(Intent.EXTRA_TEXT, city.cityName)
                    startActivity(Intent.createChooser(intent, getString(R.string.share)))
                }
            }
        })
    }

    private fun checkIn() {
        val call = APIClient.getClientV2().checkInCity(MyAppSession.getLocale(), city.id)
        // Passes true as the fourth argument to getResponse, unlike every other call in this
        // class.
        APIClient.getResponse(call, currActivity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && isAdded) {
                    city.visits += 1
                    setData()
                    // The toast shows the server's "message", or an empty text when the response
                    // has none.
                    AppUtils.showToast(currActivity, JSONObject(response).optString("message"), false)
                }
            }
        })
    }
}
