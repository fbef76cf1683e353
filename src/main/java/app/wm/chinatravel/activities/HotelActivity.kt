/*
 * Displays a paged hotel list for one category and city, plus a tag filter dialog. onCreate wires
 * the RecyclerView and adapter, reads the category, city and title from the intent, starts a
 * page-1 request and shows the preference-cached response while that request is pending.
 * callHotelApi is the one path to the server for swipe refresh, filter changes and scroll
 * load-more. A request counter drops stale answers, and page is stepped back when a later page
 * fails. Tags flagged isSelected in arrTagsCategories are sent with each hotel request, and the
 * dialog pages in more tags.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterHotel
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.Hotel
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.layout_commonlist.*

import org.json.JSONObject

class HotelActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var Header: String
    lateinit var adapterHotel: AdapterHotel
    /**
     * Read from the "categoryId" extra and 0 if absent; it is part of both the cache key and the
     * hotel request.
     */
    var categryid = 0
    var city: City? = null
    private var cityid: Int = 0
    internal var isLoading = false
    lateinit var manager: LinearLayoutManager
    /**
     * The server's "total". It is reset to 0 by onRefresh, so size < totalCount is false and no
     * load-more fires until an answer arrives.
     */
    private var totalCount = 0
    private var curr_activity: Activity = this
    private var curr_context: Context = this

    /**
     * This same list backs adapterHotel, so every change here must be followed by
     * notifyDataSetChanged.
     */
    internal var arrHotel: ArrayList<Hotel> = java.util.ArrayList()
    private var page = 1
    /**
     * Incremented by each callHotelApi. For example, if load-more takes id 3 and Apply then takes
     * id 4, the late answer for id 3 is ignored.
     */
    private var hotelRequestId = 0
    /**
     * Tag page counter. callTagList sends it unchanged and callMoreTagList increments it first;
     * nothing resets it.
     */
    private var tagPage = 1
    internal var selectedIds: ArrayList<String> = ArrayList()
    var searchKey: String = ""
    /**
     * Cleared when a tag page reports "more" as 0, which stops further tag page requests.
     */
    internal var isLoadMore = true
    /**
     * Shared by every filter dialog, so isSelected flags persist between openings and feed each
     * hotel request.
     */
    var arrTagsCategories: ArrayList<TagsModel> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_commonlist)
        // Must run before onRefresh and loadTemporaryData, because both touch the lateinit
        // adapterHotel.
        getActionDone()
        // Sets categryid and cityid before the first request and the cache lookup use them.
        intentData()
        // Requests page 1; the cached rows loaded next stay shown until its answer replaces them.
        onRefresh()
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()
        setlistener()
    }

    private fun intentData() {
        val intent = intent
        // The ids and city are read only when a "header" extra exists. Otherwise both ids stay 0
        // and the title is left unchanged.
        if (intent.getStringExtra("header") != null) {
            Header = intent.getStringExtra("header")
            categryid = intent.getIntExtra("categoryId", 0)
            cityid = intent.getIntExtra("cityId", 0)
            // A caller that passes "header" must also pass a City under "city", or this cast
            // throws.
            city = intent.getSerializableExtra("city") as City
            tvTittle.text = "$Header ${city?.cityName}"
        }
    }

    // Shows the hotel list cached in preferences for this category and city
    private fun loadTemporaryData() {
        // For example, categryid 5 and cityid 12 give "HotelResponse5_city_12", the same key that
        // callHotelApi writes on page 1.
        val response = MyAppPreferences.getInstance(curr_context)
                .getFromPreference("HotelResponse" + categryid + "_city_" + cityid)

        if (response != null) {
            try {

                val data = JSONObject(response).getJSONObject("data")
                val jsonArray = data.getJSONArray("data")
                totalCount = data.optInt("total")

                val listType = object : TypeToken<ArrayList<Hotel>>() {}.type
                val arrtestmonial: ArrayList<Hotel>? = Gson().fromJson(jsonArray.toString(), listType)

                if (arrtestmonial != null) {
                    // Cached rows are appended. The later page-1 answer clears them before adding
                    // its own rows, so they are not shown twice.
                    arrHotel.addAll(arrtestmonial)
                    adapterHotel.notifyDataSetChanged()
                }
                if (arrHotel.size > 0) {
                    ll_empty.visibility = View.GONE
                } else {
                    ll_empty.visibility = View.VISIBLE
                    tv_empty.text = getString(R.string.noDataAvailable)
                }

            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

    private fun getActionDone() {
        refresh.setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_activity)
        rv_common.layoutManager = manager
        adapterHotel = AdapterHotel(curr_activity, arrHotel, supportFragmentManager!!, null)
        rv_common.adapter = adapterHotel
    }

    private fun setlistener() {
        ivBack.setOnClickListener(this)
        btn_Filter.setOnClickListener(this)
    }

    private fun setLoadMoreListener() {

        rv_common.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {

                // isLoading prevents overlapping page requests, and the size check stops at the
                // end. With total 45, 40 rows request one more page, but 45 rows request none.
                if (!isLoading && arrHotel.size < totalCount) {
                    page++
                    callHotelApi()
                }
            }
        })
    }

    /**
     * Also run by swipe-to-refresh and by the dialog's Apply and Clear. Emptying arrHotel makes
     * callHotelApi skip the footer and makes the answer stop the swipe spinner.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrHotel!!.clear()
        adapterHotel.notifyDataSetChanged()
        load_more.visibility = View.GONE
        callHotelApi()
    }

    private fun callHotelApi() {

        // Ids of the selected tags, or an empty list when none are selected.
        val arrayList = arrTagsCategories.filter { it.isSelected }.mapTo(java.util.ArrayList<Int>()) { it.id }
        if (arrHotel.size > 0) {
            load_more.visibility = View.VISIBLE
        }
        isLoading = true
        // Captured by the callback below so that a later request can mark this one stale.
        val requestId = ++hotelRequestId

        val Call = APIClient.getClientV2().HotelList(MyAppSession.getLocale(), categryid.toString(), cityid.toString(), arrayList, page)

        // When getResponse returns false, the callback's cleanup is done here instead: clear
        // isLoading, step page back and hide whichever indicator is showing.
        if (!APIClient.getResponse(Call, curr_activity, null, false, object : RetrofitResponse {

                    override fun onResponse(response: String?) {
                        // A stale answer returns before isLoading is touched, so the newer request
                        // still owns that flag.
                        if (requestId != hotelRequestId) return
                        // arrHotel holds only earlier pages or cached rows here, so an empty list
                        // means this was the first page and the swipe spinner is stopped;
                        // otherwise the load-more footer is hidden.
                        if (arrHotel.size == 0) {
                            refresh.isRefreshing = false
                        } else {
                            load_more.visibility = View.GONE
                        }

                        isLoading = false
                        if (response != null) {
                            try {
                                val obj = JSONObject(response)
                                // Only page 1 is cached, which is what loadTemporaryData shows on
                                // the next launch.
                                if (page == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("HotelResponse" + categryid + "_city_" + cityid, response.toString())

                                val data = obj.getJSONObject("data")
                                val jsonArray = data.getJSONArray("data")
                                totalCount = data.optInt("total")

                                val listType = object : TypeToken<java.util.ArrayList<Hotel>>() {}.type
                                val arrtestmonial: java.util.ArrayList<Hotel>? = Gson().fromJson(jsonArray.toString(), listType)

                                if (arrtestmonial != null) {
                                    // Replaces cached rows or the old filter's rows instead of
                                    // appending to them.
                                    if (page == 1) arrHotel.clear()
                                    arrHotel.addAll(arrtestmonial)
                                    adapterHotel.notifyDataSetChanged()
                                }

                                if (arrHotel.size > 0) {
                                    ll_empty.visibility = View.GONE
                                } else {
                                    ll_empty.visibility = View.VISIBLE
                                    tv_empty.text = getString(R.string.noDataAvailable)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Stepping back lets the next scroll retry the same page. A null
                                // response does the same below.
                                if (page > 1) page--
                            }

                        } else if (page > 1) {
                            page--
                        }

                    }

                })) {
            isLoading = false
            if (page > 1) page--
            if (arrHotel.size == 0) {
                refresh.isRefreshing = false
            } else {
                load_more.visibility = View.GONE
            }
        }

    }


    /**
     * The dialog is rebuilt on each click over the shared arrTagsCategories, so earlier selections
     * still show.
     */
    private fun showFilterPopUp() {
        val builder = AlertDialog.Builder(curr_context)
        val inflater = layoutInflater

        val dialogLayout = inflater.inflate(R.layout.dialog_tagscategories, null, false)

        val rvTagsCategories = dialogLayout.findViewById<RecyclerView>(R.id.rvTagsCategories)
        val btnClear = dialogLayout.findViewById<TextView>(R.id.btnClear)
        val btnApply = dialogLayout.findViewById<TextView>(R.id.btnApply)

        val manager = LinearLayoutManager(curr_activity)
        rvTagsCategories.layoutManager = manager
        val adapter = AdapterTagsCategories(curr_activity, arrTagsCategories)
        rvTagsCategories.adapter = adapter

        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {

                // More tags are fetched only once more than 4 are listed and while the server has
                // not reported "more" as 0.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey, adapter)
                }
            }
        })


        builder.setView(dialogLayout)
        val dialog = builder.create()


        btnApply.setOnClickListener {
            // Reloads from page 1 using whatever isSelected flags arrTagsCategories now holds.
            onRefresh()
            dialog.dismiss()
        }

        btnClear.setOnClickListener {
            // Every tag is unselected before the reload, so the request is sent with an empty tag
            // list.
            for (item in arrTagsCategories) {
                item.isSelected = false
            }
            onRefresh()
            dialog.dismiss()
        }
        dialog.show()

    }

    private fun callTagList(csv: String) {
        // Replaces the whole tag list but notifies no adapter. The dialog picks up the contents
        // when it is next opened.
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {

            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val obj = JSONObject(response)
                        val data = obj.getJSONObject("data")
                        val datatags = data.getJSONArray("data")
                        val listType = object : TypeToken<ArrayList<TagsModel>>() {}.type
                        val arrtestmonial: ArrayList<TagsModel>? = Gson().fromJson(datatags.toString(), listType)

                        if (arrtestmonial != null) {
                            arrTagsCategories.clear()
                            arrTagsCategories.addAll(arrtestmonial)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    private fun callMoreTagList(csv: String, adapterTagsCategories: AdapterTagsCategories?) {
        // The counter moves forward before the call and is not stepped back if the request fails.
        tagPage += 1
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {

            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val obj = JSONObject(s)
                        val data = obj.getJSONObject("data")
                        val datatags = data.getJSONArray("data")

                        // optInt also returns 0 when "more" is missing, which likewise ends tag
                        // paging.
                        if (data.optInt("more") == 0) {
                            isLoadMore = false
                        }

                        val listType = object : TypeToken<ArrayList<TagsModel>>() {}.type
                        val arrtestmonial: ArrayList<TagsModel>? = Gson().fromJson(datatags.toString(), listType)

                        if (arrtestmonial != null) {
                            arrTagsCategories.addAll(arrtestmonial)
                        }

                        // The adapter may be null, and it is notified even when no tags were
                        // added.
                        adapterTagsCategories?.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.btn_Filter -> {
                    showFilterPopUp()
            }
        }
    }
}
