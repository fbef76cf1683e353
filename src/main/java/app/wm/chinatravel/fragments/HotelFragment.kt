/*
 * Shows a paged, pull-to-refresh list of hotels for one category and city, filtered by tags the
 * user picks in a popup. onViewCreated wires the list, reads the arguments, starts page 1 and
 * shows any cached page 1 until the server answers. Scrolling asks for further pages until the
 * list holds the server's total. The tag list is fetched once on start and extended page by page
 * from inside the filter popup. Apply or Clear in the popup restarts from page 1 with the selected
 * tag ids.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterHotel
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.Hotel
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import retrofit2.Call

/**
 * Must be hosted as a child of a fragment that implements CityContainer, since onCreateView casts
 * the parent fragment to it.
 */
class HotelFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var rootView: View
    lateinit var curr_context: Context
    lateinit var curr_Activity: Activity
    lateinit var curr_Fragment: Fragment
    lateinit var manager: LinearLayoutManager
    lateinit var adapterHotel: AdapterHotel
    lateinit var cityContainer: CityContainer

    lateinit var Header: String
    /**
     * True while a hotel page request is in flight; the scroll listener checks it so only one page
     * loads at a time.
     */
    internal var isLoading = false
    internal var arrHotel = ArrayList<Hotel>()
    /**
     * Next hotel page to ask for, starting at 1; the scroll listener's own page argument is not
     * used.
     */
    private var page = 1
    /**
     * Raised by every refresh; each request remembers the value it started with, and a response
     * whose value no longer matches is dropped.
     */
    private var requestId = 0
    var categryid: Int = 0
    private var cityid: Int = 0
    /**
     * Page of the tag list; the first call asks for page 1 and each popup scroll that loads more
     * advances it by one.
     */
    private var tagPage = 1
    var searchKey: String = ""
    /**
     * Server-reported number of hotels for the current query; more pages are requested only while
     * the list is shorter than this.
     */
    private var totalCount: Int = 0
    var arrTagsCategories = ArrayList<TagsModel>()
    /**
     * Cleared once a tag page reports no more results, after which the popup stops asking for
     * tags.
     */
    internal var isLoadMore = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The parentFragment!!, context!! and activity!! calls throw if the fragment is not
        // attached to a parent fragment and an activity when the view is created.
        rootView = inflater.inflate(R.layout.layout_commonlist, container, false)
        curr_Fragment = parentFragment!!
        curr_context = context!!
        curr_Activity = activity!!
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: the adapter and layout manager must exist before onRefresh and
        // loadTemporaryData touch adapterHotel, and intentData must set categryid and cityid
        // before the request and the cache key use them.
        getActionDone()
        intentData()
        onRefresh()
        // Runs after onRefresh has cleared the list, so cached hotels fill it while page 1 loads;
        // the page-1 response then clears the list before adding fresh items.
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)
        // Needs manager, so it must run after getActionDone.
        setLoadMoreListener()
        setlistener()
    }

    /**
     * Reads the last saved page-1 response for this category and city and parses it the same way
     * callHotelApi does, setting totalCount as well, so load-more works on cached items too.
     */
    private fun loadTemporaryData() {
        val pref = MyAppPreferences.getInstance(curr_context)
        // The key joins category and city, so categryid 3 and cityid 12 give
        // "HotelResponse3_city_12". Only page 1 fetched for that pair overwrites the entry.
        val response = pref.getFromPreference("HotelResponse$categryid" + "_city_${cityid}")
        if (response != null) {
            try {
                val mainObject = JSONObject(response)
                var jsonObject = mainObject.getJSONObject("data")
                val items = jsonObject.getJSONArray("data")
                // optInt gives 0 when "total" is missing, which stops load-more until a live
                // response sets it.
                totalCount = jsonObject.optInt("total")
                val type = object : TypeToken<java.util.ArrayList<Hotel>>() {
                }.getType()
                val arr = Gson().fromJson<java.util.ArrayList<Hotel>>(items.toString(), type)

                if (arr != null) {
                    arrHotel.addAll(arr)
                    adapterHotel.notifyDataSetChanged()
                }

                if (arrHotel.size > 0) {
                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                            View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                            View.VISIBLE
                    requireView().findViewById<CircularBookTextView>(
                            R.id.tv_empty
                    ).text = getString(R.string.noDataAvailable)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getActionDone() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        manager = LinearLayoutManager(curr_Activity)
        requireView().findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
        // The adapter holds arrHotel itself, so every later change to that list is followed by
        // notifyDataSetChanged.
        adapterHotel = AdapterHotel(curr_Activity, arrHotel, fragmentManager!!, this)
        requireView().findViewById<RecyclerView>(R.id.rv_common).adapter = adapterHotel
    }

    private fun setlistener() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
    }

    private fun setLoadMoreListener() {
        requireView().findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(
                object : EndlessRecyclerViewScrollListener(manager) {
                    override fun onLoadMore(
                            page: Int,
                            totalItemsCount: Int,
                            view: RecyclerView
                    ) {
                        // For example, with totalCount 45 and 20 hotels shown, page moves to 2 and
                        // one request is sent; with 45 shown nothing is requested.
                        if (!isLoading && arrHotel.size < totalCount) {
                            this@HotelFragment.page = this@HotelFragment.page + 1
                            callHotelApi()
                        }
                    }
                }
        )
    }

    /**
     * Resets paging to page 1, invalidates any pending response through requestId, empties the
     * list and sends a new request. It is called on swipe, on view creation and from both popup
     * buttons.
     */
    override fun onRefresh() {
        page = 1
        requestId++
        requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        totalCount = 0
        arrHotel.clear()
        adapterHotel.notifyDataSetChanged()
        callHotelApi()
    }

    private fun callHotelApi() {
        // Ids of the selected tags, e.g. tags 4 and 7 selected gives [4, 7]; with none selected
        // the list is empty.
        var arr = arrTagsCategories.filter { it.isSelected }.mapTo(ArrayList<Int>()) { it.id }

        // A non-empty list means a later page is loading, so the footer indicator is shown instead
        // of the pull-to-refresh spinner.
        if (arrHotel.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }
        // isLoading stays true until this request is answered or fails to start, which blocks
        // overlapping page requests from the scroll listener.
        isLoading = true
        val thisRequest = requestId
        // Captured so the response knows whether it answers page 1 (clear and cache) even if page
        // changes meanwhile.
        val requestPage = page

        val call =
            APIClient.getClientV2().HotelList(
                    MyAppSession.getLocale(),
                    categryid.toString(),
                    cityid.toString(),
                    arr,
                    page
            )

        // When getResponse returns false, the block after this call undoes the loading state at
        // once.
        if (!APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // Skips the response if the fragment is detached or a newer refresh has
                        // started, so old pages never mix into a new query.
                        if (isAdded && thisRequest == requestId) {
                            // Which indicator to stop follows the same rule as when the request
                            // started: the spinner for an empty list, the footer otherwise.
                            if (arrHotel.size == 0) {
                                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
                                        .isRefreshing = false
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.load_more).visibility =
                                        View.GONE
                            }
                            isLoading = false
                            if (response != null) {

                                try {
                                    val mainObject = JSONObject(response)
                                    val pref =
                                        MyAppPreferences.getInstance(curr_context)
                                    // A first page's raw response is cached before parsing, so a
                                    // body that fails to parse is still stored and read back by
                                    // loadTemporaryData.
                                    if (requestPage == 1) pref.saveInPreference(
                                            "HotelResponse$categryid" + "_city_${cityid}",
                                            response.toString()
                                    )

                                    var jsonObject = mainObject.getJSONObject("data")
                                    val items = jsonObject.getJSONArray("data")
                                    // Updated on every page, so the load-more limit follows the
                                    // latest count the server reports.
                                    totalCount = jsonObject.optInt("total")
                                    val type = object : TypeToken<java.util.ArrayList<Hotel>>() {
                                    }.getType()
                                    val arr = Gson().fromJson<java.util.ArrayList<Hotel>>(
                                            items.toString(),
                                            type
                                    )

                                    if (arr != null) {
                                        // Clearing here, and only for page 1, removes cached or
                                        // earlier items that loadTemporaryData put in the list.
                                        if (requestPage == 1) arrHotel.clear()
                                        arrHotel.addAll(arr)
                                        adapterHotel.notifyDataSetChanged()
                                    }

                                    // The empty message is shown only when, after this page, the
                                    // whole list is still empty.
                                    if (arrHotel.size > 0) {
                                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                                View.GONE
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                                View.VISIBLE
                                        requireView().findViewById<CircularBookTextView>(
                                                R.id.tv_empty
                                        ).text = getString(R.string.noDataAvailable)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                })
        ) {
            // Runs only when the request never started: clears the loading flag so later scrolls
            // can retry, and hides the indicator that was shown.
            isLoading = false
            if (arrHotel.size == 0) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
        }
    }

    /**
     * Builds a new dialog each time over the shared arrTagsCategories, so selections stay across
     * openings and are read by callHotelApi on the next refresh.
     */
    private fun showFilterPopUp() {
        val builder = AlertDialog.Builder(curr_context)
        val view = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rvTagsCategories = view.findViewById<RecyclerView>(R.id.rvTagsCategories)
        val btnClear = view.findViewById<TextView>(R.id.btnClear)
        val btnApply = view.findViewById<TextView>(R.id.btnApply)

        val tagManager = LinearLayoutManager(curr_Activity)
        rvTagsCategories.layoutManager = tagManager
        val adapterTagsCategories =
                AdapterTagsCategories(curr_Activity, arrTagsCategories)
        rvTagsCategories.adapter = adapterTagsCategories

        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagManager) {
            override fun onLoadMore(
                    page: Int,
                    totalItemsCount: Int,
                    view: RecyclerView?
            ) {
                // More tags are requested only when over 4 tags are listed and the last page did
                // not report the end.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey, adapterTagsCategories)
                }
            }
        })

        builder.setView(view)
        val dialog = builder.create()

        btnApply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Refresh rebuilds the tag id list from the current selection, so the new filter
                // takes effect from page 1.
                onRefresh()
                dialog.dismiss()
            }
        })

        btnClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Clear deselects every tag before refreshing, so the next request is sent with an
                // empty tag list.
                for (i in arrTagsCategories) {
                    i.isSelected = false
                }
                onRefresh()
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Fetches the current tagPage, replacing arrTagsCategories with the result; it sends the
     * current searchKey as the csv argument. A null or unparsable response leaves the previous
     * tags.
     */
    private fun callTagList(csv: String) {
        var tags: Call<String>
        tags = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(tags, curr_Activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                val listData: ArrayList<TagsModel>
                if (isAdded) {
                    if (response != null) {
                        try {
                            val mainObject = JSONObject(response)
                            var jsonObject = mainObject.getJSONObject("data")
                            val items = jsonObject.getJSONArray("data")
                            val type = object : TypeToken<java.util.ArrayList<TagsModel>>() {
                            }.getType()
                            listData = Gson().fromJson(items.toString(), type)
                            if (listData != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(listData)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Appends the next tag page to arrTagsCategories and refreshes the popup adapter that was
     * passed in.
     */
    private fun callMoreTagList(csv: String, adapterTagsCategories: AdapterTagsCategories?) {
        var tags: Call<String>
        // tagPage advances before the request is sent and goes back when it fails, so the next
        // scroll asks for that page again.
        tagPage++
        tags = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        if (!APIClient.getResponse(tags, curr_Activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                val listData: ArrayList<TagsModel>
                if (isAdded) {
                    if (response != null) {
                        try {
                            val mainObject = JSONObject(response)
                            var jsonObject = mainObject.getJSONObject("data")
                            val items = jsonObject.getJSONArray("data")

                            //Check for more
                            if (jsonObject.optInt("more") == 0) {
                                isLoadMore = false
                            }

                            val type = object : TypeToken<java.util.ArrayList<TagsModel>>() {
                            }.getType()
                            listData = Gson().fromJson(items.toString(), type)
                            if (listData != null) {
                                arrTagsCategories.addAll(listData)
                            }
                            adapterTagsCategories?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            // Steps tagPage back on a parse failure or null response, so the same
                            // page is asked for again on the next scroll.
                            tagPage--
                            e.printStackTrace()
                        }
                    } else tagPage--
                }
            }
        }))
            // Steps tagPage back when the request did not start.
            tagPage--
    }

    /**
     * Sets the title from the arguments: header "Hotels" with cityName "Beijing" gives "Hotels
     * Beijing". Without a header, categryid and cityid stay 0 and the cache key becomes
     * "HotelResponse0_city_0".
     */
    private fun intentData() {
        rootView.findViewById<CircularBoldTextView>(R.id.tvTittle).text =
                if (arguments?.getString("header") != null) {
                    Header = arguments!!.getString("header")!!
                    categryid = arguments!!.getInt("categoryId")
                    cityid = arguments!!.getInt("cityId")
                    arguments!!.getString("header") + " " + arguments!!.getString("cityName")
                } else {
                    curr_Activity.getString(R.string.hotels)
                }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_Filter -> showFilterPopUp()
            R.id.ivBack -> curr_Activity.onBackPressed()

        }
    }

    /**
     * Hides the parent's search while this list is on screen; onPause shows it again, so the two
     * calls always come in pairs.
     */
    override fun onResume() {
        super.onResume()
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
