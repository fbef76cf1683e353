/*
 * Shows a paged list of tours for one category and city, narrowed by tags the user selects in a
 * filter dialog. When the view is created, the fragment wires the list and pull-to-refresh, reads
 * its arguments, starts a page-1 request through onRefresh, shows the cached page-1 response
 * meanwhile, and fetches the first page of tags. Scrolling loads more tour pages while the list is
 * shorter than the server's total, and the dialog pages in more tags and reruns onRefresh on apply
 * or clear. A generation counter drops tour responses from an earlier refresh, and page counters
 * step back when a request does not go out. The parent fragment must be a CityContainer, whose
 * search is hidden while this fragment is resumed.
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
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.adapters.AdapterTourists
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

import org.json.JSONObject

class TouristsFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    lateinit var rootView: View
    lateinit var Header: String
    /**
     * Default to 0 when no arguments carry a header; both feed the cache key and the tour request.
     */
    var categryid = 0
    private var cityid = 0
    var city: City? = null
    var searchKey: String = ""
    lateinit var manager: LinearLayoutManager
    lateinit var adapterTourists: AdapterTourists
    lateinit var curr_Fragment: Fragment
    lateinit var curr_context: Context
    lateinit var curr_Activity: Activity
    /**
     * True while a tour request is outstanding, so onLoadMore cannot start a second page on top of
     * it.
     */
    internal var isLoading = false
    /**
     * Cleared once a tag response reports no more pages; nothing resets it, so later dialogs stop
     * paging tags too.
     */
    internal var isLoadMore = true
    private var page = 1
    private var tagPage = 1
    /**
     * Server-reported number of tours; with 20 rows and a total of 25, scrolling loads another
     * page, while at 25 it stops.
     */
    private var totalCount = 0
    /**
     * Bumped on each refresh; each tour request captures it, and a reply whose captured value no
     * longer matches is dropped.
     */
    private var requestGeneration = 0
    internal var arrTourists = ArrayList<Tours>()
    internal var selectedIds = ArrayList<String>()
    /**
     * Tags shown in the filter dialog; the ids of entries with isSelected set are sent with each
     * tour request.
     */
    var arrTagsCategories = ArrayList<TagsModel>()

    lateinit var cityContainer: CityContainer

    /**
     * The non-null assertions and the cast throw unless the fragment is attached, has a parent
     * fragment, and that parent is a CityContainer.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_commonlist, container, false)
        curr_Fragment = parentFragment!!
        curr_context = context!!
        curr_Activity = activity!!
        cityContainer = (curr_Fragment as CityContainer)
        return rootView
    }

    /**
     * The order matters: setActions creates the adapter and manager the later steps use,
     * intentData sets the ids before the first request, and onRefresh empties the list before the
     * cached rows are added, so the cached rows stay until the page-1 reply replaces them. Tags
     * load after that first request, so it is sent with no tags.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActions()
        intentData()
        onRefresh()
        loadTemporaryData()
        callTagList(searchKey)
        setLoadMoreListener()
        setlistener()
    }

    /** Shows the last cached tour list for this category and city until the network answers. */
    private fun loadTemporaryData() {
        // The key joins category and city, so category 3 in city 7 reads
        // "TouristListResponse3_city_7", the same key the page-1 reply is saved under.
        var toursResponse = MyAppPreferences.getInstance(curr_context).getFromPreference("TouristListResponse" + categryid + "_city_" + cityid)
        if (toursResponse != null) {
            try {
                var jsonObjectRoot = JSONObject(toursResponse)
                val jObjectData = jsonObjectRoot.getJSONObject("data")
                val jsonArray = jObjectData.getJSONArray("data")
                // Gives the load-more check a bound from the cache until the live reply overwrites
                // it.
                totalCount = jObjectData.optInt("total")
                val mToken = LoadTemporaryTypeToken()
                val arrNotifications = Gson().fromJson<ArrayList<Tours>>(jsonArray.toString(), mToken.type)
                if (arrNotifications != null) {
                    // Appends, relying on onRefresh having just emptied the list.
                    arrTourists.addAll(arrNotifications)
                    adapterTourists.notifyDataSetChanged()
                }
                if (arrTourists.size > 0) {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    val chatList = view!!.findViewById<CircularBookTextView>(R.id.tv_empty)
                    chatList.text = getString(R.string.noDataAvailable)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fetches tag page tagPage and, on success, swaps its entries into arrTagsCategories; replies
     * after the fragment is detached are dropped.
     */
    private fun callTagList(csv: String) {
        val call = APIClient.getClientV2().getTags(MyAppSession.locale, csv, tagPage)
        APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (!this@TouristsFragment.isAdded || response == null)
                    return
                try {
                    val jsonObjectRoot = JSONObject(response)
                    val jObjectData = jsonObjectRoot.getJSONObject("data")
                    val jsonArray = jObjectData.getJSONArray("data")
                    val mToken = TagListTypeToken()
                    val arrNotifications = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), mToken.type)
                    if (arrNotifications != null) {
                        arrTagsCategories.clear()
                        arrTagsCategories.addAll(arrNotifications)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    private fun intentData() {
        val data = arguments
        val title = rootView.findViewById<CircularBoldTextView>(R.id.tvTittle)
        // With header "Museums" and cityName "Beijing" the title is "Museums Beijing"; the ids are
        // read only on this branch, otherwise they stay 0 and a generic title shows.
        title.text = if (data != null && data.getString("header") != null) {
            Header = data.getString("header")!!
            categryid = data.getInt("categoryId")
            cityid = data.getInt("cityId")
            (data.getString("header") + " " + data.getString("cityName"))
        } else {
            curr_Activity.getString(R.string.tourist_places)
        }
    }

    private fun setLoadMoreListener() {
        view!!.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // Asks for the next page only when no request is in flight and the server total
                // has not been reached.
                if (!this@TouristsFragment.isLoading && arrTourists.size < totalCount) {
                    page = page + 1
                    callThingsToDo()
                }
            }
        })
    }

    /**
     * The fragment only changes arrTourists in place and calls notifyDataSetChanged after each
     * change, so the list and the adapter stay in step.
     */
    private fun setActions() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_Activity)
        view!!.findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
        adapterTourists = AdapterTourists(curr_Activity, arrTourists, this)
        view!!.findViewById<RecyclerView>(R.id.rv_common).adapter = adapterTourists
    }

    override fun onRefresh() {
        // Resets paging and empties the list first; the page-1 response then replaces whatever
        // the list holds, such as cached rows.
        page = 1
        // Makes any reply still in flight from before this refresh stale.
        requestGeneration++
        totalCount = 0
        arrTourists.clear()
        adapterTourists.notifyDataSetChanged()
        view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        callThingsToDo()
    }

    /**
     * Sends the ids of the selected tags with the current page; the page and generation are
     * captured so the reply is handled against the values at send time, not ones changed
     * meanwhile.
     */
    private fun callThingsToDo() {
        val tagList = ArrayList<Int>()
        for (tagsModel in arrTagsCategories) {
            if (tagsModel.isSelected)
                tagList.add(tagsModel.id)
        }
        // The footer spinner is for paging; on an empty list the pull-to-refresh spinner is the
        // indicator, and both branches below clear whichever one applies.
        if (arrTourists.size > 0) {
            view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }
        isLoading = true
        val requestPage = page
        val generation = requestGeneration
        val call = APIClient.getClientV2().TourList(MyAppSession.locale, categryid.toString(), cityid.toString(), tagList, page)

        if (!APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // Drops replies after detach or from an earlier refresh, leaving their
                        // indicators to the newer request.
                        if (!this@TouristsFragment.isAdded || generation != requestGeneration)
                            return
                        if (arrTourists.size == 0) {
                            view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        } else {
                            view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                        }
                        isLoading = false
                        // A null reply leaves the list and the cache as they were.
                        if (response == null)
                            return
                        try {
                            val jsonObjectRoot = JSONObject(response)
                            // The raw first-page response is cached before "data" is parsed, so
                            // one that later fails to parse still replaces the cache.
                            if (requestPage == 1)
                                MyAppPreferences.getInstance(curr_context).saveInPreference("TouristListResponse" + categryid + "_city_" + cityid, response.toString())
                            val jObjectData = jsonObjectRoot.getJSONObject("data")
                            val jsonArray = jObjectData.getJSONArray("data")
                            totalCount = jObjectData.optInt("total")
                            val mToken = ThingsToDoTypeToken()
                            val arrNotifications = Gson().fromJson<ArrayList<Tours>>(jsonArray.toString(), mToken.type)
                            if (arrNotifications != null) {
                                // A page-1 reply replaces the list, removing cached or older rows
                                // instead of appending to them.
                                if (requestPage == 1)
                                    arrTourists.clear()
                                arrTourists.addAll(arrNotifications)
                                adapterTourists.notifyDataSetChanged()
                            }
                            if (arrTourists.size > 0) {
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                            } else {
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                val chatList = view!!.findViewById<CircularBookTextView>(R.id.tv_empty)
                                chatList.text = getString(R.string.noDataAvailable)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                })) {
            // Reached when getResponse returns false: the indicators are reset and the page steps
            // back, so after 3 drops to 2 the next scroll asks for page 3 again; page 1 is never
            // lowered.
            if (arrTourists.size == 0) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
            isLoading = false
            if (page > 1)
                page--
        }
    }

    private fun setlistener() {
        view!!.findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_Filter -> showFilterPopUp()
            R.id.ivBack -> curr_Activity.onBackPressed()
        }
    }

    /**
     * Builds the filter dialog on the shared arrTagsCategories; apply and clear both rerun
     * onRefresh, so the new page-1 request carries the current isSelected flags.
     */
    private fun showFilterPopUp() {
        val dialogBuilder = AlertDialog.Builder(curr_context)
        val dialogView = layoutInflater.inflate(R.layout.dialog_tagscategories, null)
        dialogBuilder.setView(dialogView)
        val view = dialogView.findViewById<View>(R.id.rvTagsCategories) as RecyclerView
        val txtclear = dialogView.findViewById<View>(R.id.btnClear) as TextView
        val txtapply = dialogView.findViewById<View>(R.id.btnApply) as TextView

        val manager = LinearLayoutManager(curr_Activity)
        view.layoutManager = manager
        val adapterTagsCategories = AdapterTagsCategories(curr_Activity, arrTagsCategories)
        view.adapter = adapterTagsCategories

        view.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // More tags are requested only once over 4 are loaded and no reply has reported
                // the last page.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey, adapterTagsCategories)
                }
            }
        })
        // Created before the listeners are set so their lambdas can dismiss it.
        val dialog = dialogBuilder.create()
        txtapply.setOnClickListener {
            onRefresh()
            dialog.dismiss()
        }
        // Unselects every tag before refreshing, so the next request is sent with an empty tag
        // list.
        txtclear.setOnClickListener {
            for (tagsModel in arrTagsCategories) {
                tagsModel.isSelected = false
            }
            onRefresh()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun callMoreTagList(csv: String, adapterTagsCategories: AdapterTagsCategories?) {
        // Advanced before the request, so each call asks for the page after the last one
        // loaded.
        tagPage++
        val call = APIClient.getClientV2().getTags(MyAppSession.locale, csv, tagPage)
        if (!APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {
            override fun onResponse(string: String?) {
                if (!this@TouristsFragment.isAdded)
                    return
                // A null reply steps tagPage back, so the next scroll asks for the same page
                // again.
                if (string == null) {
                    tagPage--
                    return
                }
                try {
                    val jsonObjectRoot = JSONObject(string)
                    val jObjectData = jsonObjectRoot.getJSONObject("data")
                    val jsonArray = jObjectData.getJSONArray("data")
                    // optInt gives 0 when "more" is missing, which also ends tag paging.
                    val more = jObjectData.optInt("more")
                    if (more == 0)
                        isLoadMore = false
                    val mToken = MoreTagListTypeToken()
                    val arrNotifications = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), mToken.type)
                    if (arrNotifications != null) {
                        // Appends, unlike the first tag load, which replaces the list.
                        arrTagsCategories.addAll(arrNotifications)
                    }
                    adapterTagsCategories?.notifyDataSetChanged()
                } catch (e: Exception) {
                    // Steps back on a parse failure too: if page 3 fails, tagPage returns to 2 and
                    // the retry asks for 3.
                    tagPage--
                    e.printStackTrace()
                }

            }
        }))
            // Stepped back when getResponse returns false, matching the increment above.
            tagPage--
    }

    /**
     * The parent's search is hidden while this list is in front and shown again on pause.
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
