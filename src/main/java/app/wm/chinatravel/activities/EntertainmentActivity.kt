/*
 * Shows a paged list of entertainment tours for one category and city, with tag filters that
 * narrow the request. onCreate sets up the RecyclerView, reads the intent, starts page 1 through
 * onRefresh, fills the list from a cached page-1 response while that request is pending, and loads
 * the first tag page. Pull-to-refresh, the filter dialog's Apply and Clear buttons, and scrolling
 * to the end all go through callEntertainmentAPI, which reads the shared page, requestId and tag
 * selection fields. getActionDone must run first, because onRefresh and loadTemporaryData use
 * adapterHotel and setLoadMoreListener uses manager.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterEntertainment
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

class EntertainmentActivity : LocalizeActivity(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    var curr_activity: Activity = this
    var curr_context: Context = this
    /**
     * The same list instance is given to AdapterEntertainment in getActionDone, and every change
     * to it here is followed by notifyDataSetChanged.
     */
    internal var arrTours = ArrayList<Tours>()
    /**
     * Server-reported "total" for the current query; load-more stops once arrTours reaches it, and
     * it is 0 after a refresh until page 1 answers.
     */
    private var totalCount = 0
    /**
     * One-based page sent to TourList; reset to 1 by onRefresh and incremented before each
     * load-more request.
     */
    private var page = 1
    /**
     * Page of the tag list; callTagList sends the current value (1 at startup), while
     * callMoreTagList increments it first.
     */
    private var tagPage = 1
    /**
     * Bumped by every onRefresh; a tour response whose captured id no longer matches is discarded.
     */
    private var requestId = 0
    /**
     * True while a tour request is pending, so scrolling cannot start a second one for the next
     * page.
     */
    internal var isLoading = false
    internal var selectedIds = ArrayList<String>()
    /**
     * Cleared when a tag response reports "more" as 0, which stops further tag paging in the
     * filter dialog.
     */
    internal var isLoadMore = true
    private var cityid = 0
    lateinit var adapterHotel: AdapterEntertainment
    lateinit var manager: LinearLayoutManager
    lateinit var Header: String
    var categryid = 0
    var city: City? = null
    var searchKey = ""

    var arrTagsCategories: ArrayList<TagsModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_commonlist)
        getActionDone()
        intentData()
        onRefresh()
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)

        setLoadMoreListener()
    }

    private fun intentData() {
        val bundle = intent
        // The ids and city are read only when a "header" extra exists; otherwise categryid and
        // cityid stay 0.
        if (bundle.getStringExtra("header") != null) {
            Header = bundle.getStringExtra("header")
            categryid = bundle.getIntExtra("categoryId", 0)
            cityid = bundle.getIntExtra("cityId", 0)
            city = bundle.getSerializableExtra("city") as City
            findViewById<CircularBoldTextView>(R.id.tvTittle).text = "$Header ${city?.cityName}"
        }
    }

    private fun loadTemporaryData(){
        // The key matches the one written in callEntertainmentAPI, e.g. category 3 and city 7 give
        // "EntertainmentResponse3_city_7".
        val str = MyAppPreferences.getInstance(curr_activity).getFromPreference("EntertainmentResponse"+categryid+"_city_"+cityid)
        if (str != null) {
            try {
                // The cached string is a whole response body, so it is parsed with the same
                // data.data and data.total layout as a live one.
                val jsonObject = JSONObject(str).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("data")
                totalCount = jsonObject.optInt("total")
                val type = object : TypeToken<ArrayList<Tours>>() {

                }.type
                val data = Gson().fromJson<ArrayList<Tours>>(jsonArray.toString(), type)
                // An empty cached list adds nothing; onRefresh has already requested page 1.
                if (data != null && data.size > 0) {
                    arrTours.addAll(data)
                    adapterHotel.notifyDataSetChanged()
                }

                // The empty-state view follows whether the cached page had rows.
                if (data.size > 0) {
                    findViewById<View>(R.id.ll_empty).visibility = View.GONE
                } else {
                    findViewById<View>(R.id.ll_empty).visibility = View.VISIBLE
                    findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                }
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
    }

    private fun setLoadMoreListener() {
        findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(
            object : EndlessRecyclerViewScrollListener(manager) {
                // The listener's own page argument is ignored in favour of the activity's field;
                // with totalCount 25 and 10 rows loaded, page goes from 1 to 2, and once 25 rows
                // are loaded nothing more is requested.
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    if (!isLoading && arrTours.size < totalCount) {
                        this@EntertainmentActivity.page++
                        callEntertainmentAPI()
                    }
                }
            })
    }

    private fun setlistener() {
        findViewById<View>(R.id.btn_Filter).setOnClickListener(this)
        findViewById<View>(R.id.ivBack).setOnClickListener(this)
    }

    private fun getActionDone() {
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_activity)
        findViewById<RecyclerView>(R.id.rv_common).layoutManager =
            manager
        adapterHotel = AdapterEntertainment(curr_activity, arrTours, null)
        findViewById<RecyclerView>(R.id.rv_common).adapter =
            adapterHotel
    }

    override fun onRefresh() {
        // Counters and list are reset before the request; later pages are appended to arrTours,
        // while the page-1 response replaces whatever it holds.
        page = 1
        requestId++
        totalCount = 0
        arrTours.clear()
        adapterHotel.notifyDataSetChanged()
        callEntertainmentAPI()
    }

    private fun callEntertainmentAPI() {
        // The filter is rebuilt on every call from the isSelected flags in arrTagsCategories
        // rather than stored separately.
        val tagsId: ArrayList<Int> = ArrayList()
        for (i in arrTagsCategories.indices) {
            if (arrTagsCategories[i].isSelected) {
                tagsId.add(arrTagsCategories[i].id)
            }
        }

        // The footer spinner appears only when appending to existing rows; an empty list relies on
        // the SwipeRefreshLayout indicator instead.
        if (arrTours.size > 0) {
            findViewById<View>(R.id.load_more).visibility = View.VISIBLE
        }
        isLoading = true

        // Captured so the callback can tell whether an onRefresh happened after this request
        // started.
        val reqId = requestId
        val call =
            APIClient.getClientV2()
                .TourList(
                    MyAppSession.getLocale(),
                    categryid.toString(),
                    cityid.toString(),
                    tagsId,
                    page
                )
        // When getResponse returns false, the loading state that onResponse would clear is cleared
        // here instead.
        if (!APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // A superseded response only hides the footer; isLoading is left alone because
                    // the newer request owns it.
                    if (reqId != requestId) {
                        findViewById<View>(R.id.load_more).visibility = View.GONE
                        return
                    }
                    // The indicator to stop is chosen the same way it was shown: the refresh
                    // spinner for an empty list, the footer otherwise.
                    if (arrTours.size == 0) {
                        findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    } else {
                        findViewById<View>(R.id.load_more).visibility = View.GONE
                    }
                    isLoading = false
                    // A null response leaves the rows unchanged, but isLoading is already false,
                    // so further scrolling can retry.
                    if (response != null) {

                        try {
                            // The response is cached only after it parses as JSON. Only page 1
                            // overwrites the entry for this category and city.
                            val jobj = JSONObject(response)

                            // temporary
                            if (page == 1) MyAppPreferences.getInstance(curr_activity).saveInPreference("EntertainmentResponse"+categryid+"_city_"+cityid, response.toString())


                            val jsonObject: JSONObject = jobj.getJSONObject("data")
                            val jsonArray: JSONArray = jsonObject.getJSONArray("data")
                            // Updated on every page, so a changed total on the server changes when
                            // load-more stops.
                            totalCount = jsonObject.optInt("total")
                            val type = object : TypeToken<ArrayList<Tours>>() {

                            }.type
                            val data = Gson().fromJson<ArrayList<Tours>>(
                                jsonArray.toString(),
                                type
                            )
                            if (data != null) {
                                // Clearing on page 1 drops any rows that loadTemporaryData added
                                // from the cache.
                                if (page == 1) arrTours.clear()
                                arrTours.addAll(data)
                                adapterHotel.notifyDataSetChanged()
                            }

                            if (data.size > 0) {
                                findViewById<View>(R.id.ll_empty).visibility = View.GONE
                            } else {
                                findViewById<View>(R.id.ll_empty).visibility = View.VISIBLE
                                findViewById<CircularBookTextView>(R.id.tv_empty).text =
                                    getString(R.string.noDataAvailable)
                            }
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                        }
                    }
                }
            })) {
            isLoading = false
            if (arrTours.size == 0) {
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                findViewById<View>(R.id.load_more).visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> curr_activity.onBackPressed()
            R.id.btn_Filter -> showFilterPopUp()
        }
    }

    /**
     * Each call builds a new dialog over the shared arrTagsCategories, so selections kept in its
     * isSelected flags outlive the dialog and are what callEntertainmentAPI reads.
     */
    private fun showFilterPopUp() {
        val dialogBuilder = AlertDialog.Builder(curr_activity)
        val inflater: LayoutInflater = this@EntertainmentActivity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rcTags: RecyclerView = dialogView.findViewById(R.id.rvTagsCategories)
        val btnclear: TextView = dialogView.findViewById(R.id.btnClear)
        val btnApply: TextView = dialogView.findViewById(R.id.btnApply)

        val tagmanager = LinearLayoutManager(curr_activity)
        rcTags.layoutManager = tagmanager
        var adapterTagsCategories =
            AdapterTagsCategories(curr_activity, arrTagsCategories)
        rcTags.adapter = adapterTagsCategories
        rcTags.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Tag paging starts only once more than 4 tags are listed and stops for good after
                // the server reports no more.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey, adapterTagsCategories)
                }
            }
        })
        dialogBuilder.setView(dialogView)
        val alertDialog: AlertDialog = dialogBuilder.create()
        // Apply restarts the tour list from page 1 with whatever tags are now selected.
        btnApply.setOnClickListener {
            onRefresh()
            alertDialog.dismiss()
        }

        // Clear resets every flag before reloading, so the new request carries an empty tag list.
        btnclear.setOnClickListener {
            for (i in 0 until arrTagsCategories.size) {
                arrTagsCategories[i].isSelected = false
            }
            onRefresh()
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    /*more tags list api call*/
    fun callMoreTagList(csv: String, adapterTagsCategories: AdapterTagsCategories?) {
        // tagPage moves forward before the request, so after the first load (tagPage 1) this asks
        // for page 2, and a failed request does not retry that page.
        tagPage++
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val json = JSONObject(response)
                        val jsonObject: JSONObject = json.getJSONObject("data")
                        val jsonArray = jsonObject.getJSONArray("data")
                        if(jsonObject.optInt("more") == 0){
                            isLoadMore = false
                        }
                        val type = object :
                            TypeToken<ArrayList<TagsModel>>() {

                        }.type
                        val data = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), type)
                        // New tags are appended to the shared list, and the dialog's adapter, when
                        // given, is notified even if nothing was added.
                        if (data != null) {
                            arrTagsCategories.addAll(data)
                        }
                        adapterTagsCategories?.notifyDataSetChanged()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        })
    }

    /* tag list api call*/
    private fun callTagList(csv: String) {
        // Page 1 replaces the whole tag list; no adapter is notified, since a dialog opened
        // afterwards builds its adapter from the filled list.
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {

                        val jsonObject = JSONObject(response).getJSONObject("data")
                        val jsonArray = jsonObject.getJSONArray("data")
                        val type = object :
                            TypeToken<ArrayList<TagsModel>>() {

                        }.type
                        val data = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), type)
                        if (data != null) {

                            arrTagsCategories.clear()
                            arrTagsCategories.addAll(data)
                        }
                    } catch (e2: Exception) {

                        e2.printStackTrace()
                    }
                }
            }
        })
    }

}
