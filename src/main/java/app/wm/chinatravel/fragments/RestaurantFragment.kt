/*
 * Shows restaurants for one category and city in a two-column grid, loaded page by page from the
 * V2 API and narrowed by tags the user ticks in a filter dialog. onViewCreated sets up the adapter
 * and reads the arguments, then starts a page-1 request. It then fills the grid from the page-1
 * response cached in preferences so something shows while the network call runs. arrRestaurant is
 * the list the adapter renders; page, totalCount and isLoading gate scroll loading, and refreshGen
 * lets a refresh discard older responses. arrTagsCategories backs the dialog and supplies the tag
 * ids sent with every restaurant request.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterRestaurant
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.Restaurant
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Also acts as the click handler for the back and filter icons and as the swipe-to-refresh
 * listener, so onRefresh is shared by swipe, first load and the filter dialog's buttons.
 */
class RestaurantFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Page of restaurants last requested; reset to 1 by onRefresh, raised by scroll loading and
     * stepped back when a request could not be started.
     */
    private var page: Int = 1
    private var cityid: Int = 0
    var categryid: Int = 0
    lateinit var rootView: View
    lateinit var  Header : String
    lateinit var curr_Fragment: Fragment
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var cityContainer: CityContainer
    lateinit var  manager: GridLayoutManager
    lateinit var adapterRestaurant: AdapterRestaurant

    /**
     * Server-reported total for the current filter; load-more stops once arrRestaurant reaches it.
     */
    private var totalCount = 0
    internal var isLoading:Boolean = false
    internal var arrRestaurant = arrayListOf<Restaurant>()
    internal var selectedIds = arrayListOf<String>()
    var searchKey: String = ""
    var arrTagsCategories = ArrayList<TagsModel>()
    /**
     * Cleared once a tag page reports "more" as 0 (or omits it), which stops further tag paging in
     * the dialog.
     */
    internal var isLoadMore: Boolean = true
    private var tagPage:Int =1
    /**
     * Bumped on every refresh; each request remembers the value it started with and ignores its
     * reply if a refresh has happened since.
     */
    private var refreshGen: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.layout_commonlist, container, false)
        // Throws unless this fragment is nested in a parent fragment, and the cast below throws
        // unless that parent implements CityContainer.
        curr_Fragment = parentFragment!!
        curr_activity = activity!!
        curr_context = context!!
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    /**
     * Order matters: getActionDone must run first because onRefresh and setLoadMoreListener use
     * the lateinit adapter and manager, and intentData must set categryid and cityid before
     * onRefresh builds the first request.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getActionDone()
        intentData()
        onRefresh()
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()
    }

    private fun intentData() {
        val arguments = arguments
        // With a "header" argument the title is the header, a space, then cityName, e.g. "A" and
        // "B" give "A B"; categoryId and cityId fall back to 0 when absent.
        rootView.findViewById<CircularBoldTextView>(R.id.tvTittle).text = if (arguments != null && arguments.getString("header") != null) {
            Header = arguments.getString("header")!!
            categryid = arguments.getInt("categoryId")
            cityid = arguments.getInt("cityId")
            "${arguments.getString("header")}" +" "+ arguments.getString("cityName")
        } else {
            curr_activity.getString(R.string.restaurants)
        }
    }

    private fun loadTemporaryData() {
        // Key combines category and city, e.g. category 3 and city 7 read
        // "RestaurantResponse3_city_7", the same key callRestaurant writes after a page-1 reply.
        val dataResponse = MyAppPreferences.getInstance(curr_context).getFromPreference("RestaurantResponse"+categryid+"_city_"+cityid)
        if (dataResponse != null) {
            try {
                val jsonData = JSONObject(dataResponse).getJSONObject("data")
                val jArray = jsonData.getJSONArray("data")
                // Setting totalCount from the cache lets scroll loading work before the live reply
                // arrives.
                totalCount = jsonData.optInt("total")
                val type = object : TypeToken<ArrayList<Restaurant>>() {

                }.type
                val alData: ArrayList<Restaurant>? = Gson().fromJson(jArray.toString(), type)
                if (alData != null) {
                    arrRestaurant.addAll(alData)
                    adapterRestaurant.notifyDataSetChanged()
                }

                if (arrRestaurant.size>0){
                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility=View.GONE
                }else{
                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility=View.VISIBLE
                    requireView().findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setLoadMoreListener() {
        // The listener's own page argument is ignored; the fragment's page field is advanced
        // instead. With total 45 and 20 items shown, a scroll to the end requests page 2; at 45
        // items nothing more is requested.
        requireView().findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {

            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading && arrRestaurant.size < totalCount) {
                    this@RestaurantFragment.page += 1
                    callRestaurant()
                }
            }
        })

    }

    /**
     * Clearing the list and bumping refreshGen means a reply still in flight from an earlier
     * filter is dropped. For example, a request from generation 3 is ignored once a refresh moves
     * refreshGen to 4.
     */
    override fun onRefresh() {
        page = 1
        refreshGen++
        totalCount = 0
        arrRestaurant.clear()
        adapterRestaurant.notifyDataSetChanged()
        requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        callRestaurant()
    }

    private fun callRestaurant() {

        // Only tags marked selected are sent, so an empty list means no tag filter.
        val arrTagIdS = arrayListOf<Int>()
        for (arrTagsCategory in arrTagsCategories) {
            if (arrTagsCategory.isSelected){
                arrTagIdS.add(arrTagsCategory.id)
            }

        }
        // The footer spinner is only for appended pages; a first page relies on the swipe-refresh
        // indicator, which the reply or the failure branch turns off.
        if (arrRestaurant.size > 0) requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        isLoading = true
        // Captured before the async call so the reply is judged against the generation and page it
        // was made for, not the fields' later values.
        val requestGen = refreshGen
        val requestPage = page
        val call = APIClient.getClientV2().Restaurant(MyAppSession.getLocale(), categryid.toString(), cityid.toString(), arrTagIdS, page)
        if (!APIClient.getResponse(call, curr_activity, this@RestaurantFragment, false, object : RetrofitResponse {
            override fun onResponse(strResponse: String?) {
                // isAdded stops the reply from touching views after the fragment has left its
                // activity.
                if (isAdded && requestGen == refreshGen) {
                    if (arrRestaurant.size == 0) requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false else requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    isLoading = false
                    if (strResponse != null) {
                        try {
                            val main = JSONObject(strResponse)
                            // Only a first page's raw response is stored, so loadTemporaryData
                            // restores page 1.
                            if (requestPage == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("RestaurantResponse"+categryid+"_city_"+cityid, strResponse.toString())
                            val jsonData = main.getJSONObject("data")
                            val jArray = jsonData.getJSONArray("data")
                            totalCount = jsonData.optInt("total")
                            val type = object : TypeToken<ArrayList<Restaurant>>() {

                            }.type
                            val alData: ArrayList<Restaurant>? = Gson().fromJson(jArray.toString(), type)
                            if (alData != null) {
                                // Clearing on page 1 drops the cached rows that loadTemporaryData
                                // added, so the live first page replaces them instead of doubling
                                // them.
                                if (requestPage == 1) arrRestaurant.clear()
                                arrRestaurant.addAll(alData)
                                adapterRestaurant.notifyDataSetChanged()
                            }

                            if (arrRestaurant.size>0){
                                requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility=View.GONE
                            }else{
                                requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility=View.VISIBLE
                                requireView().findViewById<CircularBookTextView>(R.id.tv_empty).text =  getString(R.string.noDataAvailable)
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })) {
            // getResponse returned false, so no reply will come: the indicators and isLoading are
            // reset here, and page steps back so the next scroll retries the same page without
            // going below 1.
            if (arrRestaurant.size == 0) requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false else requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            isLoading = false
            if (page > 1) page -= 1
        }


    }

    private fun setlistener() {
        requireView().findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
    }

    private fun getActionDone() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // Two columns; the same manager is handed to the endless-scroll listener so it can read
        // scroll positions.
        manager = GridLayoutManager(curr_activity, 2)
        requireView().findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
        adapterRestaurant = AdapterRestaurant(curr_activity, arrRestaurant, this@RestaurantFragment)
        requireView().findViewById<RecyclerView>(R.id.rv_common).adapter = adapterRestaurant
    }

    /**
     * The dialog's adapter works on arrTagsCategories itself, so selection flags set there are
     * what callRestaurant reads when Apply triggers onRefresh.
     */
    private fun showFilterPopUp() {

        val builder = AlertDialog.Builder(curr_context)
        val customlayout = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rvTags = customlayout.findViewById<RecyclerView>(R.id.rvTagsCategories)
        val btnOk = customlayout.findViewById<TextView>(R.id.btnApply)
        val btncancel = customlayout.findViewById<TextView>(R.id.btnClear)
        val tagmanager = LinearLayoutManager(curr_activity)
        rvTags.layoutManager = tagmanager
        val adapterTagsCategories = AdapterTagsCategories(curr_activity, arrTagsCategories)
        rvTags.adapter = adapterTagsCategories

        rvTags.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Further tag pages load only once more than four tags are listed and the server
                // has not yet reported the end.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey,adapterTagsCategories)
                }
            }

        })
        builder.setView(customlayout)
        val dialog = builder.create()
        btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onRefresh()
                dialog.dismiss()
            }
        })
        // Clear unticks every tag and reloads, so the list returns to the unfiltered first page.
        btncancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                for (arrTagsCategory in arrTagsCategories) {
                    arrTagsCategory.isSelected = false
                }
                onRefresh()
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * Fetches tags at the current tagPage and replaces arrTagsCategories wholesale; no adapter is
     * notified here because the dialog builds its adapter from the list when it opens.
     */
    private fun callTagList(csv: String) {
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(strResponse: String?) {
                if (isAdded) {
                    if (strResponse != null) {
                        try {
                            val jsonData = JSONObject(strResponse).getJSONObject("data")
                            val jArray = jsonData.getJSONArray("data")
                            val type = object : TypeToken<ArrayList<TagsModel>>() {}.type
                            val arrCat: ArrayList<TagsModel>? = Gson().fromJson(jArray.toString(), type)
                            if (arrCat != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(arrCat)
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
     * tagPage is raised before the call and lowered again if the call cannot start, the reply is
     * null or parsing fails, so a failed page is fetched again on the next scroll.
     */
    private fun callMoreTagList(csv:String, adapterTagsCategories: AdapterTagsCategories?) {
        tagPage++;
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        if (!APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(strResponse: String?) {
                if (isAdded) {
                    if (strResponse != null) {
                        try {
                            val jsonData = JSONObject(strResponse).getJSONObject("data")
                            val jArray = jsonData.getJSONArray("data")
                            if (jsonData.optInt("more") == 0){
                                isLoadMore = false
                            }
                            val type = object : TypeToken<ArrayList<TagsModel>>() {}.type
                            val arrCat: ArrayList<TagsModel>? = Gson().fromJson(jArray.toString(), type)
                            if (arrCat != null) {
                                // Appends rather than replaces, so tags ticked on earlier pages
                                // keep their selection.
                                arrTagsCategories.addAll(arrCat)
                          }
                            adapterTagsCategories?.notifyDataSetChanged()

                        }catch (e:Exception){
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
     * Back delegates to the activity's back handling; the filter icon opens the tag dialog.
     */
    override fun onClick(v: View) {
        val item = v.id
        if (item == R.id.ivBack){
            curr_activity.onBackPressed()
        }else if(item == R.id.btn_Filter){
            showFilterPopUp()
        }
    }

    /**
     * The parent's search is hidden while this list is on screen and shown again on pause, so the
     * two calls stay paired across lifecycle changes.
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
