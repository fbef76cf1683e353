/*
 * Shows a paged list of Tours for one category and city, loaded through the TourList call and
 * filtered by any tags the user selects. onViewCreated fixes the call order: the adapter and
 * layout manager are built first, the arguments fill in categryid and cityid, page 1 is requested,
 * and the cached page 1 from preferences is shown until the response arrives. arrBusines, page,
 * totalCount and isLoading are shared by refresh, endless scrolling and the request callback. A
 * second list, arrTagsCategories, has its own tagPage and isLoadMore and feeds both the filter
 * dialog and the request's id list.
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
import app.wm.chinatravel.adapters.AdapterBusiness
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call

class BusinessFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    var city: City? = null
    lateinit var rootView: View
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var curr_Fragment: Fragment
    lateinit var cityContainer: CityContainer
    lateinit var adapterBusiness: AdapterBusiness
    /**
     * The same list instance is handed to AdapterBusiness, so adding to or clearing it and then
     * calling notifyDataSetChanged updates the screen.
     */
    internal var arrBusines = ArrayList<Tours>()
    lateinit var Header: String
    var categryid: Int = 0
    private var cityid: Int = 0
    /**
     * Total item count reported by the server; endless scrolling asks for another page only while
     * arrBusines holds fewer items than this.
     */
    private var totalCount: Int = 0
    /**
     * True while a TourList request is in flight, so repeated scroll callbacks cannot stack
     * requests.
     */
    internal var isLoading: Boolean = false
    lateinit var manager: LinearLayoutManager
    private var page: Int = 1
    /**
     * Page counter for the tag list, separate from page and shared by callTagList and
     * callMoreTagList.
     */
    private var tagPage: Int = 1
    internal var selectedIds = ArrayList<String>()
    var arrTagsCategories = ArrayList<TagsModel>()
    var searchKey = ""
    internal var isLoadMore = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_commonlist, container, false)
        // The parent fragment must exist and implement CityContainer, otherwise the !! or the cast
        // throws.
        curr_Fragment = parentFragment!!
        curr_activity = activity!!
        curr_context = context!!
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getActionDone must run before onRefresh and loadTemporaryData, which call
        // notifyDataSetChanged on the lateinit adapter; intentData must run before onRefresh so
        // the request carries the category and city ids.
        getActionDone()
        intentData()
        onRefresh()
        loadTemporaryData()
        setlistener()
        callTagList(this.searchKey)
        setLoadMoreListener()
        setlistener()
    }

    /**
     * The cache key joins the ids, so category 3 in city 12 reads "BusinessResponse3_city_12".
     * onRefresh has already cleared the list, so the cached items fill it until the page-1
     * response clears and replaces them.
     */
    private fun loadTemporaryData() {
        val api_response = MyAppPreferences.getInstance(curr_context)
                .getFromPreference("BusinessResponse" + categryid + "_city_" + cityid)
        if (api_response != null) {
            try {
                val response = JSONObject(api_response)
                val data = response.getJSONObject("data")
                val array_data = data.getJSONArray("data")
                // Taking totalCount from the cache lets scrolling load page 2 before the network
                // answers; optInt gives 0 when the field is missing, which blocks load-more.
                totalCount = data.optInt("total")
                val gson = Gson()
                val listType = object : TypeToken<ArrayList<Tours>>() {}.type
                var arrCategoryTemp = gson.fromJson<ArrayList<Tours>>(array_data.toString(), listType)
                if (arrCategoryTemp != null) {
                    arrBusines.addAll(arrCategoryTemp)
                    adapterBusiness.notifyDataSetChanged()
                }

                if (arrCategoryTemp.size > 0) {
                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                } else {

                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    requireView().findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun intentData() {
        val bundle = arguments
        // With a "header" argument, the ids come from the bundle (getInt gives 0 when absent) and
        // the title is the header plus the city name. Without one, the generic business title is
        // used, the ids stay 0 and Header stays unset.
        val titleRes = if (bundle != null && bundle.getString("header") != null) {
            Header = bundle.getString("header")!!
            categryid = bundle.getInt("categoryId")
            cityid = bundle.getInt("cityId")
            bundle.getString("header") + " " + bundle.getString("cityName")
        } else {
            curr_activity.getString(R.string.business)
        }
        rootView.findViewById<CircularBoldTextView>(R.id.tvTittle).text = titleRes
    }


    private fun setLoadMoreListener() {
        requireView().findViewById<RecyclerView>(R.id.rv_common)
                .setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
                    // The listener's own page argument is ignored; the fragment's page is used.
                    // For example, with total 25 and 10 items loaded on page 1, a scroll to the
                    // end requests page 2.
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        if (!isLoading && arrBusines.size < totalCount) {
                            this@BusinessFragment.page = this@BusinessFragment.page + 1
                            callBusinessListingAPI()
                        }
                    }
                })
    }

    /**
     * Also run by the filter dialog; resetting totalCount to 0 stops load-more until a response
     * gives the real total.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrBusines.clear()
        adapterBusiness.notifyDataSetChanged()
        callBusinessListingAPI()
    }

    private fun callBusinessListingAPI() {
        val arrCateIds = ArrayList<Int>()
        // Ids of the tags currently marked selected in the filter dialog are sent with every page
        // request.
        for (item in arrTagsCategories) {
            if (item.isSelected) {
                arrCateIds.add(item.id)
            }
        }

        // The footer spinner appears only when items are already listed; for an empty list the
        // swipe-refresh indicator shows progress and is cleared in the callback.
        if (arrBusines.size > 0) {
            requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }
        isLoading = true
        // The page is captured so the callback knows which page this response answers, even if
        // page changes before it arrives.
        val requestPage = page
        val call = APIClient.getClientV2().TourList(MyAppSession.getLocale(), categryid.toString(), cityid.toString(), arrCateIds, page)
        if (!APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
                    public override fun onResponse(s: String?) {

                        // The callback can arrive after the fragment is detached, when requireView
                        // would throw, so all work is skipped then.
                        if (isAdded) {
                            if (arrBusines.size == 0)
                                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                            else
                                requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE

                            isLoading = false
                            if (s != null) {
                                try {
                                    val responseObj = JSONObject(s)
                                    // The raw first-page response is cached before parsing under the
                                    // same key that loadTemporaryData reads.
                                    if (requestPage == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("BusinessResponse" + categryid + "_city_" + cityid, s.toString())
                                    val data = responseObj.getJSONObject("data")
                                    val arrDataTemp = data.getJSONArray("data")
                                    totalCount = data.optInt("total")
                                    val gson = Gson()
                                    val listType = object : TypeToken<ArrayList<Tours>>() {}.type
                                    var arrCategoryTemp = gson.fromJson<ArrayList<Tours>>(arrDataTemp.toString(), listType)
                                    // A page-1 response replaces whatever was listed, including
                                    // items from the cache.
                                    if (requestPage == 1)
                                        arrBusines.clear()
                                    if (arrCategoryTemp != null) {
                                        arrBusines.addAll(arrCategoryTemp)
                                        adapterBusiness.notifyDataSetChanged()
                                    }

                                    if (arrCategoryTemp.size > 0) {
                                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                                    } else {

                                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                        requireView().findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }

                })) {
            // A false return from getResponse is handled here: the progress UI is reset and page
            // steps back, so the next scroll asks for the same page again; page 1 is never
            // lowered.
            if (arrBusines.size == 0)
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            else
                requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            isLoading = false
            if (page > 1)
                page -= 1
        }
    }

    /**
     * Back and filter taps are both routed to onClick.
     */
    private fun setlistener() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
    }


    private fun getActionDone() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // The manager is kept in a field because the endless scroll listener in
        // setLoadMoreListener needs it.
        manager = LinearLayoutManager(curr_activity)
        requireView().findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
        adapterBusiness = AdapterBusiness(curr_activity, arrBusines, this)
        requireView().findViewById<RecyclerView>(R.id.rv_common).adapter = adapterBusiness
    }


    override fun onClick(v: View) {
        when (v.id) {

            R.id.btn_Filter -> {
                showFilterPopUp()
            }

            R.id.ivBack -> {

                curr_activity.onBackPressed()
            }

        }
    }

    /**
     * The dialog's adapter is given arrTagsCategories itself, the same list whose isSelected flags
     * callBusinessListingAPI reads, so nothing is copied back when Apply is pressed.
     */
    private fun showFilterPopUp() {
        val alert = AlertDialog.Builder(curr_context)
        val mView = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rvTagsCategories = mView.findViewById<RecyclerView>(R.id.rvTagsCategories)
        val btnClear = mView.findViewById<TextView>(R.id.btnClear)
        val btnApply = mView.findViewById<TextView>(R.id.btnApply)
        val tagmanager = LinearLayoutManager(curr_activity)
        rvTagsCategories.layoutManager = tagmanager
        val adapterTagsCategories = AdapterTagsCategories(curr_activity, arrTagsCategories)
        rvTagsCategories.adapter = adapterTagsCategories

        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {

            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // More tags are fetched only once more than 4 are listed and until the server
                // reports no further pages through isLoadMore.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey, adapterTagsCategories)
                }
            }
        })

        alert.setView(mView)
        val alertDialog = alert.create()
        // Apply refetches from page 1 with the current selections.
        btnApply.setOnClickListener {
            onRefresh()
            alertDialog.dismiss()
        }
        // Clear unselects every tag and then refetches without any tag filter.
        btnClear.setOnClickListener {
            for (item in arrTagsCategories)
                item.isSelected = false
            onRefresh()
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * tagPage is raised before the request and lowered again on a false return, a null body or a
     * parse error, so the next scroll retries the same page. New tags are appended and the
     * dialog's adapter is notified.
     */
    private fun callMoreTagList(search: String, tagsCategories: AdapterTagsCategories?) {
        tagPage += 1
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), search, tagPage)
        if (!APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            public override fun onResponse(s: String?) {
                if (isAdded) {
                    if (s != null) {
                        try {
                            val response = JSONObject(s)
                            val data = response.getJSONObject("data")
                            val arrData = data.getJSONArray("data")
                            // A "more" value of 0, or a missing field, stops further tag pages.
                            if (data.optInt("more") == 0)
                                isLoadMore = false
                            val gson = Gson()
                            val listType = object : TypeToken<ArrayList<TagsModel>>() {}.type
                            var arrTags = gson.fromJson<ArrayList<TagsModel>>(arrData.toString(), listType)
                            if (arrTags != null)
                                arrTagsCategories.addAll(arrTags!!)
                            tagsCategories?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            tagPage--
                            e.printStackTrace()
                        }

                    } else tagPage--
                }
            }

        }))
            tagPage--
    }

    /**
     * Loads the current tagPage of tags, which is 1 when called from onViewCreated, and replaces
     * the list. No adapter is notified because the dialog's adapter is created later from this
     * list.
     */
    private fun callTagList(search: String) {
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), search, tagPage)
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            public override fun onResponse(s: String?) {
                if (isAdded) {
                    if (s != null) {
                        try {
                            val response = JSONObject(s)
                            val data = response.getJSONObject("data")
                            val arrData = data.getJSONArray("data")
                            val gson = Gson()
                            val listType = object : TypeToken<ArrayList<TagsModel>>() {}.type
                            val arrTags = gson.fromJson<ArrayList<TagsModel>>(arrData.toString(), listType)
                            if (arrTags != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(arrTags)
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
     * The parent's search control is hidden while this list is visible and shown again in onPause.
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
