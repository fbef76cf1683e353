/*
 * Shows a paged, searchable list of cities as pages of a non-swipable ViewPager, each page a
 * FragmentCityDetails, inside a parent CityContainer. On first view creation it wires the pager
 * and the parent's search field, then fills the pager from the cached city reply in preferences or
 * from the API. getCities builds the request from shared preferences, and loadData parses the
 * reply into cityList and the adapter. page, totalCount, cityList and isLoading are shared by the
 * pager listener, the search debounce and the reply handler.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.custom_ui.NonSwipableViewPager
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class FragmentCity : Fragment() {

    /**
     * True while a request is in flight, so that page changes do not start a second fetch.
     */
    private var isLoading = false

    private lateinit var currActivity: Activity
    /**
     * One-based page index sent to the API; 1 means the pager's contents are replaced rather than
     * appended.
     */
    private var page = 1
    /**
     * Server-reported total for the current query, compared with cityList.size to decide whether
     * more pages exist.
     */
    private var totalCount = 0
    private var cityList = ArrayList<City>()
    private var isFragmentAdded = false

    private lateinit var adapter: ViewPagerAdapter
    private lateinit var cityContainer: CityContainer

    private var rootView: View? = null
    var timer: Timer? = null
    var terms = ""
    /**
     * When the kept view comes back, onCreateView clicks this page's ivCity image.
     */
    var selectedCityDetail: FragmentCityDetails? = null
    var isExpended: Boolean = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The inflated view is kept for the fragment's life, so later calls return the same view
        // with its pager and pages intact.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_city, container, false)

        // Throws if the fragment is not attached to an activity.
        currActivity = activity!!

        // Fails with a cast error if the parent fragment is not a CityContainer.
        cityContainer = parentFragment as CityContainer

        // The kept view keeps its pager, adapter and listeners; a new container view makes a new FragmentCity
        if (!isFragmentAdded)
            setActions()


        if (!isFragmentAdded) {
            // A non-empty cached reply is shown at once with page still 1, and no request is made.
            val cities = MyAppPreferences.getInstance(currActivity).cities
            if (cities != null && cities != "") {
                loadData(cities)
            } else
                getCities()

            isFragmentAdded = true
        } else
            Handler().postDelayed({
                selectedCityDetail?.rootView?.findViewById<ImageView>(R.id.ivCity)?.performClick()
            }, 200)

        return rootView
    }

    private fun setActions() {

        adapter = ViewPagerAdapter(childFragmentManager)

        if (!isFragmentAdded)
            rootView!!.findViewById<NonSwipableViewPager>(R.id.vpCity).adapter = adapter


        rootView!!.findViewById<NonSwipableViewPager>(R.id.vpCity).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // load the next page when the second-to-last city is shown
                if (!isLoading && cityList.size < totalCount && position == cityList.size - 2) {
                    page++
                    getCities()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        cityContainer.rootView.findViewById<CircularBookRegularEditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                terms = s.toString().trim { it <= ' ' }

                // Each keystroke cancels the pending search, so only a 600 ms pause after the last
                // change fires one.
                timer?.cancel()
            }

            override fun afterTextChanged(editable: Editable) {

                // search once typing has paused
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // Timer tasks run off the main thread, so the search is posted to the UI
                        // thread and is dropped when the activity is gone.
                        activity?.runOnUiThread { searchCity() }
                    }
                }, 600)

            }
        })

    }

    override fun onDestroy() {
        // Stops a scheduled search from firing after the fragment is destroyed.
        timer?.cancel()
        super.onDestroy()
    }

    fun searchCity() {
        // Resets paging so loadData treats the reply as page 1 and clears the adapter.
        page = 1
        totalCount = 0
        cityList.clear()

        getCities()
    }


    private fun getCities() {

        isLoading = true

        // A one-letter query is sent as empty, so its first page is also cached as the unfiltered
        // list.
        if (terms.length == 1)
            terms = ""

        val feedActions = MyAppPreferences.getInstance(currActivity).feedActions

        val following = ArrayList<Long>()
        // Followed ids and friend ids are merged into one list without removing duplicates.
        feedActions?.following?.let { following.addAll(it) }
        MyAppPreferences.getInstance(currActivity).friendIds?.let { following.addAll(it) }

        var countryId: Int
        val userDetails = MyAppPreferences.getInstance(currActivity).userDetails
        countryId = if (userDetails != null)
            userDetails.countryId
        else {
            val countries = MyAppPreferences.getInstance(currActivity).countries
            if (countries != null) {
                // id of the country with dial code 966
                countryId = 1
                // If several countries match, the last one wins; with none it stays 1.
                countries
                    .filter { it.dialCode == 966 }
                    .forEach { countryId = it.id }
                countryId
            } else
                1
        }

        val apicall = APIClient.getClientV2().getCities(MyAppSession.locale, terms, page,
            AppUtils.convertToString(countryId), ArrayList(), feedActions?.tags, following)

        // A false return clears isLoading at once, so a later page change can request again.
        if (!APIClient.getResponse(apicall, currActivity, this, page == 1, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // The reply can arrive while Info or More categories covers the cards: the
                    // kept view takes it then. It is skipped once the activity is gone.
                    isLoading = false
                    if (activity != null) {
                        if (response != null) {
                            if (page == 1 && terms == "")
                                // Only the unfiltered first page is cached; onCreateView shows it
                                // on the next fresh start.
                                MyAppPreferences.getInstance(currActivity).saveCities(response)
                            loadData(response)
                        }
                    }
                }

            }))
            isLoading = false

    }


    private fun loadData(responseCategory: String?) {

        if (responseCategory != null)
            try {
                // Expects a reply shaped like {"data":{"data":[...],"total":n}}; a missing total
                // reads as 0.
                val categories = JSONObject(responseCategory).getJSONObject("data").getJSONArray("data")
                totalCount = JSONObject(responseCategory).getJSONObject("data").optInt("total")

                val typeToken = object : TypeToken<ArrayList<City>>() {

                }.type

                val list = Gson().fromJson<ArrayList<City>>(categories.toString(), typeToken)

                if (list != null) {

                    // Page 1 replaces the list and the pages, and later pages append to both.
                    if (page == 1) {
                        cityList.clear()
                        adapter.clearFragments()
                    }
                    cityList.addAll(list)

                    for (cityModal in list) {
                        val fragment = FragmentCityDetails()
                        val args = Bundle()
                        args.putSerializable("cityModal", list[list.indexOf(cityModal)])
                        // This is the size of the current batch, not of cityList or totalCount.
                        args.putSerializable("size", list.size)
                        fragment.arguments = args

                        adapter.addFragment(fragment, "")
                    }

                    adapter.notifyDataSetChanged()
                }

                // The empty panel shows only when no city at all is loaded.
                if (cityList.size > 0)
                    rootView!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                else {
                    rootView!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    rootView!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noCityAvailable)
                }


            } catch (e: Exception) {
                // JSON and Gson errors are raised before the list or adapter is changed, so a
                // malformed reply is only printed.
                e.printStackTrace()
            }

    }


}
