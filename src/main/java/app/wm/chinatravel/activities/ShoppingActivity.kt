/*
 * Shows a paged list of tours for one category and city, with a cached first page,
 * pull-to-refresh, endless scrolling and a tag filter dialog. onCreate wires the list, reads the
 * intent, shows the cached page, then requests page 1 from the server. Both the cache and network
 * paths parse the same {"data":{"data":[...],"total":n}} shape into arrShopping, which the adapter
 * shares. Page 1 replaces the list and later pages append to it, while listingRequest drops
 * replies that a newer request has overtaken. Tags load once at start, and the filter dialog can
 * page in more; Apply and Clear restart the listing through onRefresh.
 */
package app.wm.chinatravel.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterShopping
import app.wm.chinatravel.adapters.AdapterTagsCategories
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

import kotlinx.android.synthetic.main.layout_commonlist.*

import org.json.JSONObject

class ShoppingActivity : LocalizeActivity(),View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    lateinit var Header :String
    lateinit var adapterShopping: AdapterShopping
    /**
     * Stays 0 when the intent has no header extra; it is sent as a string and is part of the cache
     * key.
     */
    var categryid=0
    var city: City ?= null
    private var cityid=0
    internal var isLoading:Boolean = false
    lateinit var manager: LinearLayoutManager
    /**
     * Server-reported total; scrolling asks for more only while fewer items than this are loaded.
     */
    private var totalCount : Int = 0
    private val currActivity = this
    private val currContext = this
    internal var arrShopping =  ArrayList<Tours>()
    /**
     * One-based page to request next; it is raised before a load-more call and lowered again if
     * that call fails or returns null.
     */
    private var page: Int= 1
    /**
     * Sequence number of the latest listing call. If a refresh (request 4) starts while page 3
     * (request 3) is loading, the reply to request 3 is ignored.
     */
    private var listingRequest = 0
    private var tagPage: Int= 1
    internal var selectedIds =  ArrayList<String>()
    var searchKey:String = ""
    /**
     * Set to false once a tag page reports no more; nothing shown sets it back, so tag paging
     * stays off for this activity.
     */
    internal var isLoadMore = true
    var arrTagsCategories = ArrayList<TagsModel>()

    /**
     * getActionDone must run first, because loadTemporaryData uses adapterShopping and
     * setLoadMoreListener uses manager. intentData must run before the cache read and the API call
     * so their ids are set. The first listing call sends no tag ids, since tags are fetched
     * afterwards.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_commonlist)
        getActionDone()
        intentData()
        loadTemporaryData()
        callShoppingListingAPI()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()
    }

    private fun intentData() {
        val intent = intent
        // Without a header extra, the ids stay 0 and the title is left unchanged.
        if (intent.getStringExtra("header") != null) {
            Header = intent.getStringExtra("header")
            categryid = intent.getIntExtra("categoryId",0)
            cityid = intent.getIntExtra("cityId",0)
            city=intent.getSerializableExtra("city") as City
            tvTittle.text = "$Header ${city?.cityName}"
        }
    }

    private fun loadTemporaryData() {
        // Key example: category 5 and city 12 give "ShoppingResponse5_city_12", the same key the
        // page-1 response is saved under.
        val fromPreference = MyAppPreferences.getInstance(currContext).getFromPreference("ShoppingResponse"+categryid+"_city_"+cityid)
        if (fromPreference!=null){
            try {
                val jsonObject = (JSONObject(fromPreference)).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("data")
                totalCount = jsonObject.optInt("total")
                val type = object : TypeToken<ArrayList<Tours?>?>() {}.type
                val list = Gson().fromJson<ArrayList<Tours>>(jsonArray.toString(), type)
                if (list!=null){
                    arrShopping.addAll(list)
                    adapterShopping.notifyDataSetChanged()
                }
                // An empty cached list shows the empty-state view.
                if (list.size > 0){
                    ll_empty.visibility = View.GONE
                } else {
                    ll_empty.visibility = View.VISIBLE
                    tv_empty.text = getString(R.string.noDataAvailable)
                }
            } catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    private fun setLoadMoreListener() {
        rv_common.setOnScrollListener(object :EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                // With totalCount 25 and 20 items loaded, page goes to 2. Once 25 are loaded, no
                // further request is made.
                if (isLoading.not() && arrShopping.size < totalCount) {
                    page++
                    callShoppingListingAPI()
                }
            }
        })
    }

    private fun getActionDone() {
        refresh.setOnRefreshListener(this)
        manager = LinearLayoutManager(currActivity)
        rv_common!!.layoutManager = manager
        // The adapter is given arrShopping itself, so every change to that list is followed by
        // notifyDataSetChanged.
        adapterShopping = AdapterShopping(
            currActivity,
            arrShopping,null)
        rv_common!!.adapter = adapterShopping
    }

    /**
     * Clearing the list first leaves its size at 0, so the callback stops the refresh spinner
     * instead of hiding the load_more footer.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        load_more.visibility = View.GONE
        arrShopping.clear()
        adapterShopping.notifyDataSetChanged()
        callShoppingListingAPI()
    }

    private fun callShoppingListingAPI() {
        // Ids of the tags marked selected in the filter dialog; the list is empty when none are
        // selected.
        val sendTagList = ArrayList<Int>()
        for (m in arrTagsCategories){
            if (m.isSelected){
                sendTagList.add(m.id)
            }
        }
        // The footer appears only when appending to existing rows; an empty list relies on the
        // refresh spinner.
        if (arrShopping.size > 0){
            load_more.visibility = View.VISIBLE
        }
        isLoading = true
        val request = ++listingRequest
        val call = APIClient.getClientV2().TourList(MyAppSession.getLocale(),"$categryid","$cityid",sendTagList,page)
        // When getResponse returns false, the same cleanup as a failed reply runs right away: the
        // loading flag is cleared, page is rolled back and the indicator is hidden.
        if (!APIClient.getResponse(call, currActivity, null, false,object : RetrofitResponse {
                @SuppressLint("NotifyDataSetChanged")
                override fun onResponse(response: String?) {
                    if (request != listingRequest) return
                    if (arrShopping.size == 0)refresh.isRefreshing = false
                    else{
                        load_more.visibility = View.GONE
                    }
                    isLoading = false
                    // Rolling back means the next scroll asks for the same page again instead of
                    // skipping it.
                    if (response == null && page > 1) page--
                    if (response!=null){
                        try {
                            val `object` = JSONObject(response)
                            // Only page 1 is saved, so the cache holds the first page.
                            if (page == 1) MyAppPreferences.getInstance(currContext).saveInPreference("ShoppingResponse"+categryid+"_city_"+cityid,response.toString())
                            val jsonObject = (`object`).getJSONObject("data")
                            val jsonArray = jsonObject.getJSONArray("data")
                            totalCount = jsonObject.optInt("total")
                            val type = object : TypeToken<ArrayList<Tours?>?>() {}.type
                            val list = Gson().fromJson<ArrayList<Tours>>(jsonArray.toString(), type)
                            if (list!=null){
                                // Page 1 replaces whatever loadTemporaryData put in, so cached
                                // rows are not duplicated by fresh ones.
                                if (page == 1) arrShopping.clear()
                                arrShopping.addAll(list)
                                adapterShopping.notifyDataSetChanged()
                            }
                            // An empty page shows the empty-state view and a non-empty one hides
                            // it.
                            if (list.size > 0){
                                ll_empty.visibility = View.GONE
                            } else {
                                ll_empty.visibility = View.VISIBLE
                                tv_empty.text = getString(R.string.noDataAvailable)
                            }
                        } catch (e : Exception){
                            e.printStackTrace()
                        }
                    }
                }
            })){
            isLoading = false
            if (page > 1) page--
            if (arrShopping.size == 0)refresh.isRefreshing = false
            else{
                load_more.visibility = View.GONE
            }
        }
    }

    private fun setlistener() {
        ivBack.setOnClickListener(this)
        btn_Filter.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val id = v.id
        when(id){
            R.id.ivBack -> {this@ShoppingActivity.onBackPressed()}
            R.id.btn_Filter -> {
                showFilterPopUp()
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showFilterPopUp() {
        val builder = AlertDialog.Builder(currContext)
        val dialogView = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rvTagsCategories = dialogView.findViewById(R.id.rvTagsCategories) as RecyclerView
        val btnClear = dialogView.findViewById(R.id.btnClear) as TextView
        val btnApply = dialogView.findViewById(R.id.btnApply) as TextView
        val tagmanager = LinearLayoutManager(currActivity)
        rvTagsCategories!!.layoutManager = tagmanager
        // The dialog adapter shares arrTagsCategories, so the isSelected flags on these models are
        // what callShoppingListingAPI reads.
        val adapterTagsCategories = AdapterTagsCategories(currActivity, arrTagsCategories )
        rvTagsCategories!!.adapter = adapterTagsCategories

        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                // More tags are requested only once over four are listed and the server has not
                // yet reported the end.
                if (arrTagsCategories.size > 4 && isLoadMore){
                    callMoreTagList(searchKey,adapterTagsCategories)
                }
            }
        })
        builder.setView(dialogView)
        val dialog = builder.create()
        // Applying restarts the listing from page 1 with the current tag selection.
        btnApply.setOnClickListener {
            onRefresh()
            dialog.dismiss()
        }
        btnClear.setOnClickListener {
            // Every tag is deselected before the reload, so the next request sends an empty tag
            // list.
            for (m in arrTagsCategories){
                m.isSelected = false
            }
            onRefresh()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Fetches tag page tagPage (1 at start) for the given search text and replaces the list. The
     * dialog is not open yet then, so no adapter is notified.
     */
    private fun callTagList(csv: String) {
        val tags = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(tags, currActivity, null, false, object : RetrofitResponse {
            @SuppressLint("NotifyDataSetChanged")
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val `object` = JSONObject(response)
                        val jsonObject = (`object`).getJSONObject("data")
                        val jsonArray = jsonObject.getJSONArray("data")

                        val type = object : TypeToken<ArrayList<TagsModel?>?>() {}.type
                        val list = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), type)
                        if (list != null) {
                            arrTagsCategories.clear()
                            arrTagsCategories.addAll(list)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Appends the next tag page to arrTagsCategories and refreshes the dialog adapter if one is
     * passed.
     */
    internal fun callMoreTagList(csv: String,adapterTagsCategories : AdapterTagsCategories?) {
        // request the next page of tags
        tagPage++
        val tags = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(tags, currActivity, null, false, object : RetrofitResponse {
            @SuppressLint("NotifyDataSetChanged")
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val jsonObject = JSONObject(s).getJSONObject("data")
                        val jsonArray = jsonObject.getJSONArray("data")
                        // optInt returns 0 for a missing "more" key as well, so a missing key also
                        // ends tag paging.
                        if (jsonObject.optInt("more") == 0) {
                            isLoadMore = false
                        }

                        val type = object : TypeToken<ArrayList<TagsModel?>?>() {}.type
                        val list = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), type)
                        if (list != null) {
                            arrTagsCategories.addAll(list)
                        }
                        // Runs after every parsed reply, even when the list came back null.
                        adapterTagsCategories?.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
