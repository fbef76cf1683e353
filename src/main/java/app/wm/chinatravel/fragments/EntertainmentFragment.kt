/*
 * Shows a paginated list of tours for one category and city, filtered by tags, inside a parent
 * fragment that must implement CityContainer. onViewCreated wires up the recycler, reads the
 * arguments and starts a page 1 request through onRefresh. It then fills the list from a page 1
 * response cached in preferences, so stored items show until the network answers. Further pages
 * load on scroll through callEntertainmentAPI, which tracks page, totalCount and isLoading, while
 * requestGeneration lets onRefresh discard answers to older requests. The filter dialog pages
 * through tags with its own tagPage counter, and its Apply and Clear buttons restart the list from
 * page 1 with the tags then marked selected.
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
import app.wm.chinatravel.adapters.AdapterEntertainment
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.Shopping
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

/**
 * Handles its own back and filter clicks through View.OnClickListener and swipe-to-refresh through
 * SwipeRefreshLayout.OnRefreshListener.
 */
class EntertainmentFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var currContext: Context
    lateinit var currFragment: Fragment
    lateinit var currActivity: Activity
    lateinit var Header: String
    lateinit var cityContainer: CityContainer
    lateinit var rootView: View
    lateinit var adapterHotel: AdapterEntertainment
    lateinit var manager: LinearLayoutManager
    /**
     * True from the moment a tour request starts until its answer, or the failed send, is handled;
     * scroll paging does nothing while it is set.
     */
    internal var isLoading: Boolean = false
    /**
     * Bumped by every onRefresh; each tour request remembers the value it started with, and its
     * answer is ignored if the value has moved on since. Example: a page 3 request sent at
     * generation 2 is dropped if the user refreshes to generation 3 before it returns.
     */
    private var requestGeneration = 0
    /**
     * Next tour page to request, counted from 1; raised before each scroll load and lowered again
     * when that load fails, so the same page is tried again.
     */
    private var page = 1
    /**
     * Tag page counter shared by the first tag load and the dialog's later loads; it keeps its
     * value across dialog openings.
     */
    private var tagPage = 1
    /**
     * Server-reported number of tours, read from data.total; optInt gives 0 when the field is
     * missing, which stops scroll paging.
     */
    private var totalCount = 0
    /**
     * The same list object is handed to AdapterEntertainment, so it is only changed in place, and
     * each change is followed by notifyDataSetChanged.
     */
    internal var arrTours = ArrayList<Tours>()
    internal var arrShopping = ArrayList<Shopping>()
    var categryid: Int = 0
    private var cityid: Int = 0
    internal var selectedIds= ArrayList<String>()
    /**
     * Tags shown in the filter dialog; their isSelected flags decide which tag ids go into each
     * tour request.
     */
    var arrTagsCategories = ArrayList<TagsModel>()
    var searchKey=""
    /**
     * Set to false once a tag page reports more as 0, after which the dialog stops asking for tag
     * pages.
     */
    internal var isLoadMore=true


    /**
     * Needs a parent fragment that implements CityContainer, or the cast throws; the !! calls
     * throw if the fragment is not attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_commonlist, container, false)
        currFragment = parentFragment!!
        currContext = context!!
        currActivity = activity!!
        cityContainer = currFragment as CityContainer
        return rootView
    }

    /**
     * Only when a header argument exists are Header, categryid and cityid read, and the title is
     * built as header plus a space plus city name. Otherwise categryid and cityid stay 0, Header
     * stays uninitialised and the generic entertainment title is used.
     */
    private fun intentData() {
        val intent = arguments
        rootView.findViewById<CircularBoldTextView>(R.id.tvTittle).text = if (intent != null && intent.getString("header") != null) {
            Header = intent.getString("header")!!
            categryid = intent.getInt("categoryId")
            cityid = intent.getInt("cityId")
            intent.getString("header")+" "+intent.getString("cityName")
        } else {
            currActivity.getString(R.string.entertain)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: reading actionDone creates manager and adapterHotel, which onRefresh and
        // setLoadMoreListener use. intentData must also set categryid and cityid before they go
        // into the request and the cache key.
        actionDone
        intentData()
        onRefresh()
        // Runs after onRefresh has cleared arrTours, so the cached tours stay on screen until the
        // page 1 answer clears and replaces them.
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()
    }

    /**
     * Fills the list from the raw page 1 response last stored under a key built from category and
     * city; for example, category 3 and city 12 give EntertainmentResponse3_city_12. It expects
     * the live shape: an object whose data member holds a data array of tours and a total count.
     * Any parse error is printed and otherwise ignored.
     */
    private fun loadTemporaryData() {
        val response=MyAppPreferences.getInstance(currContext).getFromPreference("EntertainmentResponse"+ categryid +"_city_"+cityid)
        if (response!=null){
            try {
                val mRootObject=JSONObject(response)

                val dataObject = mRootObject.getJSONObject("data")
                val jsonArray=dataObject.getJSONArray("data")
                totalCount=dataObject.optInt("total")
                val type = object : TypeToken<ArrayList<Tours>>() {}.type
                val mTours:ArrayList<Tours>?=Gson().fromJson<ArrayList<Tours>>(jsonArray.toString(), type)
                if (mTours != null) {
                    arrTours.addAll(mTours)
                    adapterHotel.notifyDataSetChanged()
                }
                // The empty message here depends only on whether the cached page held any tours.
                if (mTours!!.size>0){
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                }else{
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the fragment's own page counter, not the page the scroll listener passes in. A load is
     * skipped while one is running, and once arrTours holds totalCount items. For example, with
     * totalCount 25 and 20 tours loaded, page goes from 2 to 3 and page 3 is requested.
     */
    private fun setLoadMoreListener() {
        view!!.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, recyclerView: RecyclerView) {
                if (isLoading)
                    return
                if (arrTours.size<totalCount){
                    ++this@EntertainmentFragment.page
                    callEntertainmentAPI()
                }
            }

        })
    }


    private fun setlistener() {
        view!!.findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
    }

    /**
     * A property whose getter does the setup, so each read reattaches the refresh listener and
     * builds a new layout manager and an adapter over arrTours; it is read once, in onViewCreated.
     */
    private val actionDone: Unit
        get() {

            view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
            manager = LinearLayoutManager(currActivity)

            view!!.findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
            adapterHotel = AdapterEntertainment(currActivity, arrTours,this)
            view!!.findViewById<RecyclerView>(R.id.rv_common).adapter = adapterHotel
        }

    /**
     * Restarts the list. The generation bump makes any answer still in flight be ignored, and
     * page, totalCount and arrTours are reset before page 1 is requested. The filter dialog's
     * buttons also call it.
     */
    override fun onRefresh() {
        requestGeneration++
        view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        page = 1
        totalCount=0
        arrTours.clear()
        adapterHotel.notifyDataSetChanged()
        callEntertainmentAPI()
    }


    private fun callEntertainmentAPI() {

        // Ids of the tags currently marked selected; they are sent together with locale, category,
        // city and page.
        val selectedKeyWords =ArrayList<Int>()
        for(item in arrTagsCategories){
            if(item.isSelected == true){
                selectedKeyWords.add(item.id)
            }
        }

        // A non-empty list means a later page is being fetched, so the footer loader shows instead
        // of the swipe spinner.
        if (arrTours.size > 0)
            view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE

        isLoading = true
        // page and requestGeneration are copied because both may change before the answer arrives.
        // The copies decide whether to cache the answer, clear the list or roll back the page.
        val requestPage = page
        val generation = requestGeneration
        val call = APIClient.getClientV2().TourList(MyAppSession.getLocale(),categryid.toString(),cityid.toString(),selectedKeyWords,page)
        if (!APIClient.getResponse(call, currActivity, this@EntertainmentFragment, false,
                object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // The callback can arrive after the fragment is detached, when view!! and
                        // getString would fail. A response from before the latest refresh is dropped.
                        if (this@EntertainmentFragment.isAdded && generation == requestGeneration) {
                            // The indicator to hide is chosen by the same empty-list test used
                            // when the request started.
                            if (arrTours.size == 0)
                                this@EntertainmentFragment.view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                            else
                                this@EntertainmentFragment.view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                            isLoading = false
                            if (response != null) {
                                try {
                                    val mRootObject=JSONObject(response)
                                    // The raw first-page response is stored before it is parsed, so
                                    // the cache holds the last page 1 received, even one whose data
                                    // later fails to parse.
                                    if (requestPage == 1) MyAppPreferences.getInstance(currContext).saveInPreference("EntertainmentResponse"+ categryid +"_city_"+cityid,response.toString())
                                    val dataObject = mRootObject.getJSONObject("data")
                                    val jsonArray=dataObject.getJSONArray("data")
                                     totalCount=dataObject.optInt("total")
                                    val type = object : TypeToken<ArrayList<Tours>>() {}.type
                                    val mTours:ArrayList<Tours>?=Gson().fromJson<ArrayList<Tours>>(jsonArray.toString(), type)
                                    if (mTours != null) {
                                        // Clearing on page 1 removes the cached tours added by
                                        // loadTemporaryData, so they are replaced rather than
                                        // duplicated.
                                        if (requestPage == 1)
                                            arrTours.clear()
                                        arrTours.addAll(mTours)
                                        adapterHotel.notifyDataSetChanged()
                                    }
                                    // The empty message reflects only the tours in this answer,
                                    // not the whole list.
                                    if (mTours!!.size>0){
                                        this@EntertainmentFragment.view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                                    }else{
                                        this@EntertainmentFragment.view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                        this@EntertainmentFragment.view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                                    }
                                }catch (e: Exception){
                                    e.printStackTrace()
                                }
                            } else if (requestPage > 1) {
                                // A null answer for a later page moves page back; for example, a
                                // failed page 3 leaves page at 2, so the next scroll asks for page
                                // 3 again. Page 1 needs no rollback.
                                page = requestPage - 1
                            }
                        }
                    }
                })) {
            // When getResponse returns false, no callback will clear the indicators, so they are cleared here.
            if (arrTours.size == 0)
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            else
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            isLoading = false
            // The page counter rolls back the same way as for a null answer.
            if (requestPage > 1)
                page = requestPage - 1
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> currActivity.onBackPressed()
            R.id.btn_Filter -> showFilterPopUp()
        }
    }

    /**
     * Builds a dialog over arrTagsCategories, the same list the tour request reads, so the
     * isSelected flags on those tag objects persist after the dialog closes. Apply restarts the
     * tour list with whatever tags are then selected. Clear unselects every tag first, then
     * restarts.
     */
    private fun showFilterPopUp(){
        val dialogBuilder = AlertDialog.Builder(currContext)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_tagscategories, null)
        val rvTagsCategories = dialogView.findViewById<View>(R.id.rvTagsCategories) as RecyclerView
        val tvClear = dialogView.findViewById<View>(R.id.btnClear) as TextView
        val tvSubmit = dialogView.findViewById<View>(R.id.btnApply) as TextView
        val manager = LinearLayoutManager(currActivity)
        rvTagsCategories.layoutManager = manager
        val adapterTagsCategories = AdapterTagsCategories(currActivity, arrTagsCategories)
        rvTagsCategories.adapter = adapterTagsCategories

        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, recyclerView: RecyclerView) {
                // Further tag pages are requested only when more than four tags are loaded and no
                // page has yet reported more as 0.
                if (arrTagsCategories.size > 4 && isLoadMore)
                    callMoreTagList(searchKey,adapterTagsCategories)
            }

        })

        dialogBuilder.setView(dialogView)

        val alert = dialogBuilder.create()
        tvSubmit.setOnClickListener {
            onRefresh()
            alert.dismiss()
        }

        tvClear.setOnClickListener {
            for(item in arrTagsCategories){
                item.isSelected = false
            }
            onRefresh()
            alert.dismiss()
        }
        alert.show()
    }

    /**
     * Advances tagPage before the request and moves it back on a failed send, a null answer or a
     * parse error, so the next scroll retries the same page. New tags are appended, and the
     * adapter passed in, which may be null, is notified.
     */
    private fun callMoreTagList(csv:String,adapterTagsCategories: AdapterTagsCategories?){
        tagPage++
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(),csv,tagPage)
        if (!APIClient.getResponse( call,currActivity, this,false,object :RetrofitResponse{
            override fun onResponse(s: String?) {
                if (this@EntertainmentFragment.isAdded) {
                    if (s != null) {
                        try {
                            val root = JSONObject(s)
                            val dataObject = root.getJSONObject("data")
                            val arrObject: JSONArray = dataObject.getJSONArray("data")
                            // A more value of 0, or a missing field, ends tag paging for the life
                            // of the fragment, since nothing sets isLoadMore back to true.
                            if (dataObject.optInt("more")==0){
                                isLoadMore=false}
                            val type = object : TypeToken<ArrayList<TagsModel>>() {}.type
                            val newTags: ArrayList<TagsModel>? = Gson().fromJson<ArrayList<TagsModel>>(arrObject.toString(), type)
                            if (newTags != null) {
                                arrTagsCategories.addAll(newTags)
                            }
                            adapterTagsCategories?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            tagPage--
                            e.printStackTrace()
                        }
                    } else tagPage--
                }
            }
        }))
            // Reached only when getResponse returns false, so no callback will undo the increment.
            tagPage--
    }

    /**
     * Loads the current tagPage, 1 at start, and replaces the whole tag list with it. Unlike
     * callMoreTagList, it ignores the return value of getResponse and leaves tagPage unchanged on
     * failure.
     */
    private fun callTagList(csv:String){
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(),csv,tagPage)
        APIClient.getResponse( call,currActivity, this,false,object :RetrofitResponse{
            override fun onResponse(s: String?) {
                if (this@EntertainmentFragment.isAdded) {
                    if (s != null) {
                        try {
                            val root = JSONObject(s)
                            val dataObject = root.getJSONObject("data")
                            val arrObject: JSONArray = dataObject.getJSONArray("data")
                            val type = object : TypeToken<ArrayList<TagsModel>>() {}.type
                            val newTags: ArrayList<TagsModel>? = Gson().fromJson<ArrayList<TagsModel>>(arrObject.toString(), type)
                            if (newTags != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(newTags)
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
     * Both lifecycle overrides only call super.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
