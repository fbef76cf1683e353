/*
 * Shows a searchable, pull-to-refresh list of cities the user can tick, starting from the
 * preselected ids passed in the fragment arguments. onCreateView reads those ids, asks getCity for
 * the empty search term and wires the listeners. getCity parses the response's "data" field into
 * City objects, turns them into Filter rows and hands them to initRecycler, which ticks rows
 * already in cityID and rebuilds the adapter. Typing restarts an 800 ms timer that searches again
 * on the UI thread, and refreshing resets paging first. selectedID merges the ticked rows into
 * cityID and passes it to cityListener; page, isLoading, terms and timer are shared by all these
 * paths.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFilter
import app.wm.chinatravel.listeners.CityListener
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.Filter
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_filter.view.*

import org.json.JSONObject

class Fragment_Filter_City : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var currContext: Context
    internal lateinit var currActivity: Activity


    /**
     * Ids chosen so far; replaced by the argument list in onCreateView and rebuilt by selectedID.
     */
    private var cityID = java.util.ArrayList<Int>()
    var cityListener: CityListener? = null

    /**
     * Page 1 responses stop the refresh spinner and replace the rows; later pages hide load_more
     * and append.
     */
    var page = 1
    /**
     * onLoadMore asks for another page only while cityList holds fewer than totalCount cities; at
     * 0, as onRefresh sets it, no further page is requested.
     */
    var totalCount = 0
    var isLoading = false
    /**
     * Debounce timer, replaced after every text change and cancelled on the next keystroke or in
     * onDestroyView.
     */
    var timer: Timer? = null
    var terms: String = ""

    private lateinit var rootView: View

    /**
     * arrFilter holds the rows bound to the adapter, and cityList the parsed City objects they are
     * built from.
     */
    internal var arrFilter: ArrayList<Filter> = ArrayList()
    internal var cityList = ArrayList<City>()
    internal lateinit var adapter: AdapterFilter

    companion object {
        /**
         * The ids are stored under "cityList", the key onCreateView reads back with !!, so the
         * fragment must be built through create.
         */
        fun create(cityList: ArrayList<Int>): Fragment_Filter_City {
            val city = Fragment_Filter_City()
            val bundle = Bundle()
            bundle.putIntegerArrayList("cityList", cityList)
            city.arguments = bundle
            return city
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        rootView = inflater.inflate(R.layout.fragment_filter, container, false)
        // Activity, context and arguments are asserted non-null, so building the fragment any
        // other way throws here.
        currActivity = activity!!
        currContext = context!!
        cityID = arguments!!.getIntegerArrayList("cityList")!!
        getCity(terms)
        setListener()
        return rootView
    }


    /**
     * Updates cityID from the rows shown, keeping ids picked before a search hid their rows, and
     * reports it; cityListener must be set before this runs.
     */
    fun selectedID() {

        // Example: cityID [3, 7], row 7 unticked and row 9 ticked; removing the shown ids leaves
        // [3], then adding 9 gives [3, 9].
        cityID.removeAll(arrFilter.mapNotNull { it.id })
        for (filter in arrFilter) {
            if (filter.isSelected) {
                cityID.add(filter.id!!)
            }
        }
        cityListener!!.selectedCity(cityID)
    }

    /**
     * Clearing the lists and resetting page to 1 makes the next response replace the rows rather
     * than append to them.
     */
    override fun onRefresh() {
        arrFilter.clear()
        cityList.clear()
        page = 1
        totalCount = 0
        getCity(terms)
    }

    private fun initRecycler() {
        // Rows whose id is already in cityID start ticked, so earlier choices survive each reload.
        if (cityID.size > 0) {
            for (filter in arrFilter) {
                if (isExists(filter.id!!)) {
                    filter.isSelected = true
                }
            }
        }
        val layoutManager = LinearLayoutManager(currActivity)
        rootView.recycler.layoutManager = layoutManager
        // A fresh adapter is built on every response and given the current arrFilter.
        adapter = AdapterFilter(currActivity, arrFilter, 1, this)
        rootView.recycler.adapter = adapter
        adapter.notifyDataSetChanged()
        rootView.recycler.addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(layoutManager) {

            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading && cityList.count() < totalCount) {
                    page++
                    getCity(terms)
                }
            }
        })


    }

    /**
     * Linear scan of cityID, called once per row in initRecycler.
     */
    private fun isExists(city: Int): Boolean {
        for (i in cityID.indices) {
            if (city == cityID[i]) {
                return true
            }
        }
        return false
    }

    private fun setListener() {
        rootView.llSearch.setOnClickListener(this)
        rootView.refresh.setOnRefreshListener(this)
        rootView.etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trimming drops spaces and every control character below a space.
                terms = s.toString().trim { it <= ' ' }
                // Cancelling the pending search means only the timer from the last keystroke
                // fires.
                if (timer != null) {
                    timer!!.cancel()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on a background thread, so the views are touched through
                        // runOnUiThread.
                        currActivity.runOnUiThread(Runnable {
                            // Three or more characters search and an empty box reloads the full
                            // list, while one or two characters only clear the rows without a
                            // request.
                            if (terms.length > 2) {
                                getCity(terms)
                            } else if (terms.length == 0) {
                                getCity(terms)
                            } else {
                                arrFilter.clear()
                                cityList.clear()
                                if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                            }
                        })
                    }
                }, 800L) // search once typing has paused for 800 ms
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

        }
    }
    override fun onDestroyView() {
        // Cancelling here keeps a pending search from running after the view is gone.
        timer?.cancel()
        super.onDestroyView()
    }
    /*****get city***/


    internal fun getCity(
        terms: String
    ) {
        // isLoading is cleared only when a non-null response arrives, and onLoadMore holds off
        // while it is set.
        isLoading = true
        // The request carries only the locale and the search term.
        val call = APIClient.getClientV2()
            .getCityListing(MyAppSession.locale, terms)
        APIClient.getResponse(call, currActivity, this, false,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {

                    if (response != null) {

                        if (page == 1) {
                            rootView.refresh.isRefreshing = false
                        } else {
                            rootView.load_more.visibility = View.GONE
                        }
                        isLoading = false
                        try {
                            // Parse errors are caught and printed, leaving the lists as they were.
                            val jsonObject = JSONObject(response)
                            //city List
                            val typeCity = object : TypeToken<java.util.ArrayList<City>>() {

                            }.type
                            val city = Gson()
                                .fromJson<java.util.ArrayList<City>>(
                                    jsonObject.optString("data"),
                                    typeCity
                                )
                            // Each City in cityList, not just the new batch, becomes a Filter row.
                            if (city != null && city.size > 0) {
                                if (page == 1) {
                                    arrFilter.clear()
                                    cityList.clear()
                                }
                                cityList.addAll(city)
                                for (cities in cityList) {
                                    val filter = Filter()
                                    filter.id = cities.id
                                    // Example: name "Xi'an" with country_name "China" shows as
                                    // "Xi'an, China".
                                    filter.name = cities.name + ", " + cities.country_name
                                    filter.image = cities.image
                                    arrFilter.add(filter)
                                }
                                initRecycler()
                                requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                    View.GONE
                            } else {
                                // An empty or missing "data" field clears the rows and shows the
                                // no-city message.
                                arrFilter.clear()
                                cityList.clear()
                                if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                                requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                    View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tv_empty).text =
                                    getString(R.string.no_city_found)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }
}
