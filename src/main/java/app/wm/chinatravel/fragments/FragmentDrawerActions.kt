/*
 * Shows a paged, searchable list of cities inside a parent fragment that implements CityContainer.
 * On view creation it sets up the adapter and a delayed search on the parent's search field, then
 * fills the list from a JSON response cached in preferences. Every resume clears the list and
 * fetches page 1, and scrolling to the end fetches further pages while fewer cities are held than
 * the server's total. All fetches go through callCity, which numbers each request so that only the
 * newest response changes the list, and which saves each raw response as the new cache.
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
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterActionSections
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class FragmentDrawerActions : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var rootView: View
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var adapterActionSection: AdapterActionSections
    lateinit var manager: LinearLayoutManager
    /**
     * Set when callCity starts and cleared by its response or by a failed dispatch, so onLoadMore
     * cannot start a second page while one is pending.
     */
    internal var isLoading: Boolean = false
    internal var arrCity = ArrayList<City>()
    /**
     * 1-based page sent to getCities; onRefresh and searchCity reset it to 1, and each load-more
     * adds one.
     */
    private var page: Int = 1
    var terms = ""
    lateinit var currFragment: Fragment
    lateinit var cityContainer: CityContainer
    /**
     * Server total from "total"; paging continues only while arrCity.size is below it, and optInt
     * gives 0 when the key is missing, which stops paging.
     */
    private var totalCount: Int = 0
    var actionReceived = ""
    var timer: Timer? = null
    private var searchWatcher: TextWatcher? = null
    /**
     * Incremented per request; each callback keeps its own number and ignores its response unless
     * it is still the latest, e.g. request 2's reply is dropped once a search has sent request 3.
     */
    private var requestId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.layout_recycler_view, container, false)
        curr_activity = activity!!
        curr_context = context!!
        currFragment = parentFragment!!
        // Throws when the parent fragment does not implement CityContainer, so this fragment must
        // be added as a child of one.
        cityContainer = currFragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: the adapter built in setActions takes actionReceived, and
        // loadTemporaryData calls notifyDataSetChanged on that lateinit adapter.
        getExtra()
        setActions()
        loadTemporaryData()
    }

    private fun getExtra() {
        arguments?.let {
            // When arguments exist, "Action" must be present or the !! throws; with no arguments
            // actionReceived stays "".
            actionReceived = it.getString("Action")!!
            println("Action=$actionReceived")
        }
    }

    /**
     * Expects the cache in the response shape {"data":{"data":[...],"total":n}}; any parse failure
     * is printed and leaves the list as it was.
     */
    private fun loadTemporaryData() {
        val cities = MyAppPreferences.getInstance(curr_context).cities
        if (cities != null) {
            try {
                val data = JSONObject(cities).getJSONObject("data")
                val arrData = data.getJSONArray("data")
                totalCount = data.optInt("total")
                val listType = object : TypeToken<ArrayList<City>>() {

                }.type
                val arrTmp = Gson().fromJson<ArrayList<City>>(arrData.toString(), listType)
                if (arrTmp != null) {
                    arrCity.addAll(arrTmp)
                    adapterActionSection.notifyDataSetChanged()
                }
                if (arrCity.size > 0) {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.noCityAvailable)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setLoadMoreListener() {
        // Replaces any earlier scroll listener, so calling this on every resume still leaves only
        // one.
        view!!.findViewById<RecyclerView>(R.id.recycler).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading)
                    // E.g. totalCount 45 with 20 cities held asks for the next page; with 45 held
                    // it stops.
                    if (arrCity.size < totalCount) {
                        // Qualified because onLoadMore's own page parameter shadows the field; the
                        // listener's counter is ignored in favour of this one.
                        this@FragmentDrawerActions.page++
                        callCity()
                    }
            }
        })
    }

    private fun setActions() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_activity)
        view!!.findViewById<RecyclerView>(R.id.recycler).layoutManager = manager
        adapterActionSection = AdapterActionSections(curr_activity, arrCity, cityContainer, actionReceived)
        view!!.findViewById<RecyclerView>(R.id.recycler).adapter = adapterActionSection
        searchWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // The predicate strips every character up to and including the space from both
                // ends.
                terms = s.toString().trim({ it <= ' ' })
                // Cancelling here means each keystroke restarts the delay, so only a pause in
                // typing leads to a search.
                timer?.cancel()
            }

            override fun afterTextChanged(s: Editable) {
                // Search only after typing has paused for 600 ms
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the timer's background thread, so the search is posted
                        // to the UI thread; the check skips it if the fragment lost its view
                        // meanwhile.
                        activity?.runOnUiThread {
                            if (isAdded && view != null) {
                                searchCity()
                            }
                        }
                    }
                }, 600)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        }
        // The search field belongs to the parent, so the watcher is removed again in onDestroyView
        // to stop watchers piling up across view recreations.
        cityContainer.rootView.findViewById<CircularBookRegularEditText>(R.id.etSearch).addTextChangedListener(searchWatcher)
    }

    /**
     * Called by pull-to-refresh and from onResume; discards everything and restarts from page 1.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrCity.clear()
        adapterActionSection.notifyDataSetChanged()
        view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        callCity()
    }

    private fun callCity() {
        // A one-character query is sent as empty, e.g. "a" searches all cities; terms stays ""
        // until the next keystroke.
        if (this.terms.length == 1) {
            this.terms = ""
        }
        // The footer spinner is shown only when appending to an existing list.
        if (this.arrCity.size > 0) {
            view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }
        this.isLoading = true
        val currentRequest = ++requestId
        val feedActionModel: FeedActions? = MyAppPreferences.getInstance(this.curr_activity).getFeedActions()
        // Followed ids and friend ids are merged into one list without removing duplicates.
        val arrFollowers = ArrayList<Long>()
        if (feedActionModel?.following != null) {
            arrFollowers.addAll(feedActionModel.following!!)
        }
        if (MyAppPreferences.getInstance(this.curr_activity).getFriendIds() != null) {
            arrFollowers.addAll(MyAppPreferences.getInstance(this.curr_activity).getFriendIds()!!)
        }
        val userDetailModel: User? = MyAppPreferences.getInstance(this.curr_activity).getUserDetails()
        // Country id 1 is the default; without user details, the last country with dial code 966
        // wins, and with no match it stays 1.
        var countryId = 1
        if (userDetailModel != null) {
            countryId = userDetailModel.countryId
        } else if (MyAppPreferences.getInstance(this.curr_activity).getCountries() != null) {
            val tmp = MyAppPreferences.getInstance(this.curr_activity).getCountries()!!.filter { it.dialCode == 966 }
            for (info in tmp) {
                countryId = info.id
            }
        }
        // The empty list and the tags, which may be null, are passed through unchanged alongside
        // the merged follower ids.
        val call = APIClient.getClientV2().getCities(
                MyAppSession.locale,
                this.terms,
                this.page,
                AppUtils.convertToString(countryId),
                ArrayList(),
                feedActionModel?.tags,
                arrFollowers
        )
        if (!APIClient.getResponse(call, this.curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // Drops responses that arrive after the fragment is detached or after a newer
                // request was sent.
                if (isAdded && currentRequest == requestId) {
                    // An empty list means this was a first-page load, so the refresh indicator is
                    // stopped; otherwise the load-more footer is hidden.
                    if (arrCity.size == 0) {
                        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    } else {
                        view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    }
                    isLoading = false
                    // A null response leaves the list unchanged, with isLoading already cleared.
                    if (response != null) {
                        try {
                            val objResponse = JSONObject(response)
                            val data = objResponse.getJSONObject("data")
                            val arrData = data.getJSONArray("data")
                            totalCount = data.optInt("total")
                            val listType = object : TypeToken<ArrayList<City>>() {

                            }.type
                            val arrTmp = Gson().fromJson<ArrayList<City>>(arrData.toString(), listType)
                            // Every page is saved, so the cache read by loadTemporaryData holds
                            // the last response received, not necessarily page 1.
                            MyAppPreferences.getInstance(curr_context).saveCities(response)
                            if (arrTmp != null) {
                                arrCity.addAll(arrTmp)
                                adapterActionSection.notifyDataSetChanged()
                            }
                            if (arrCity.size > 0) {
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                            } else {
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.noCityAvailable)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            // After a parse error the empty message appears only when nothing is
                            // listed, keeping earlier pages visible.
                            if (arrCity.size == 0) {
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.noCityAvailable)
                            }
                        }

                    }
                }
            }
        })) {
            // When getResponse returns false, this resets the loading flag and indicators the same
            // way the callback does.
            isLoading = false
            if (arrCity.size == 0) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        v.id
    }

    /**
     * The scroll listener is installed after onRefresh so paging starts from the freshly reset
     * page 1.
     */
    override fun onResume() {
        super.onResume()
        onRefresh()
        setLoadMoreListener()
        cityContainer.showBack()
        cityContainer.rootView.findViewById<RelativeLayout>(R.id.rl_top).visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        // Undoes the parent's back button and top bar shown in onResume.
        cityContainer.hideBack()
        cityContainer.rootView.findViewById<RelativeLayout>(R.id.rl_top).visibility = View.GONE
    }

    /**
     * Called by the search delay; performs the same reset as onRefresh before fetching with the
     * current terms.
     */
    fun searchCity() {
        page = 1
        totalCount = 0
        arrCity.clear()
        adapterActionSection.notifyDataSetChanged()
        view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        callCity()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any pending search so none fires after the view is gone.
        timer?.cancel()
        cityContainer.rootView.findViewById<CircularBookRegularEditText>(R.id.etSearch).removeTextChangedListener(searchWatcher)
    }
}
