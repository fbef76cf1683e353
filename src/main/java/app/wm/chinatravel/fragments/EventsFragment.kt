/*
 * Shows a paged, pull-to-refresh list of events for one category and city, with a filter dialog
 * for tags and date ranges. onViewCreated wires up the list, reads the category and city from the
 * arguments, shows the cached first page, then starts a fresh load. callEvents fetches one page at
 * a time and appends it, and the scroll listener asks for the next page while fewer events are
 * held than the server's total. The filter dialog writes tag selections and a date range into
 * shared fields that callEvents reads, and Apply or Clear restarts paging through onRefresh. A
 * refresh counter lets each response check that no newer refresh has begun before it touches the
 * list.
 */
package app.wm.chinatravel.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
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
import app.wm.chinatravel.adapters.AdapterEvents
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.Events
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.SUtil

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call

/**
 * Acts as its own click listener for the back and filter buttons and as its own pull-to-refresh
 * listener, so swipe gestures and the filter dialog's Apply and Clear all enter through onRefresh.
 */
class EventsFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var rootView: View
    private lateinit var c: Calendar
    var categryid: Int = 0
    private var cityid: Int = 0
    /**
     * Total event count from the "total" field of the last page read. Paging stops once arrEvents
     * holds this many, and it is zeroed on each refresh.
     */
    private var totalCount: Int = 0
    /**
     * True while an event request is in flight. The scroll listener loads nothing more until a
     * response, or a request that could not be started, sets it back to false.
     */
    internal var isLoading: Boolean = false
    lateinit var manager: LinearLayoutManager
    lateinit var adapterEvents: AdapterEvents
    lateinit var cityContainer: CityContainer
    /**
     * Backing list shared with adapterEvents. Every change to it is followed by
     * notifyDataSetChanged so the list view stays in step.
     */
    internal var arrEvents = ArrayList<Events>()
    lateinit var curr_Fragment: Fragment
    lateinit var curr_context: Context
    lateinit var curr_Activity: Activity
    lateinit var tv_All: TextView
    lateinit var tv_Today: TextView
    lateinit var tv_Tomorrow: TextView
    lateinit var tv_Thisweek: TextView
    lateinit var tv_Thisweekend: TextView
    lateinit var tv_Nextweekend: TextView
    lateinit var tvDate: TextView
    lateinit var llAll: LinearLayout
    lateinit var llToday: LinearLayout
    lateinit var llTomorrow: LinearLayout
    lateinit var llThisWeek: LinearLayout
    lateinit var llThisWeekend: LinearLayout
    lateinit var llNextWeekend: LinearLayout
    lateinit var Header: String

    lateinit var btn_tick1: ImageView
    lateinit var btn_tick2: ImageView
    lateinit var btn_tick3: ImageView
    lateinit var btn_tick4: ImageView
    lateinit var btn_tick5: ImageView
    lateinit var btn_tick6: ImageView
    lateinit var iv_datepick: ImageView

    /**
     * One-based page number sent with the next event request. It is reset to 1 on refresh, raised
     * by the scroll listener, and lowered again when a later-page request cannot be started.
     */
    private var page = 1
    /**
     * Raised on every refresh and captured by each request, so a response that arrives after a
     * newer refresh sees a different value and is dropped.
     */
    private var refreshCount = 0
    /**
     * Tag page last requested. callTagList uses its current value, while callMoreTagList raises it
     * first.
     */
    private var tagPage = 1
    internal var selectedIds = ArrayList<String>()
    /**
     * Tags offered in the filter dialog. callEvents sends the id of each one whose isSelected flag
     * is set.
     */
    var arrTagsCategories = ArrayList<TagsModel>()
    /**
     * Start and end of the date filter, formatted for the request by callEvents; null means no
     * bound. They are written as soon as an option is tapped in the dialog, not on Apply.
     */
    var filterDate: Date? = null
    var filterMaxDate: Date? = null
    /**
     * Date option in force (0 to 6, see select). filterTempPosition holds the option tapped in the
     * open dialog until Apply copies it here.
     */
    var filterPosition = 0
    var filterTempPosition = 0
    var searchKey = ""
    /**
     * Cleared when a tag page reports "more" as 0, after which the dialog's scroll listener
     * requests no further tag pages.
     */
    internal var isLoadMore = true


    /**
     * The parent fragment must implement CityContainer, since the cast throws otherwise. The
     * parent, context and activity are all required non-null here and kept for later callbacks.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_commonlist, container, false)
        curr_Fragment = parentFragment!!
        curr_context = context!!
        curr_Activity = activity!!
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    /**
     * Order matters: setActions creates the layout manager and adapter that the later steps use,
     * and intentData sets the category and city that both the cache key and the request depend on.
     * The tag list is fetched now so the filter dialog has entries when it is first opened.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActions()
        intentData()
        loadTemporaryData()
        onRefresh()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()
    }

    /**
     * Fills the list from the raw response stored for this category and city, reading the same
     * data.data array and data.total field as a live response. A missing entry does nothing, and a
     * malformed one is only logged.
     */
    private fun loadTemporaryData() {
        val pref = MyAppPreferences.getInstance(curr_context)
        val userStoredJsonString = pref.getFromPreference("EventResponse"+categryid+"_city_"+cityid)
        if (userStoredJsonString != null) {
            try {
                val json = JSONObject(userStoredJsonString)
                val jsonObject = json.getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("data")
                totalCount = jsonObject.optInt("total")
                val eType = object : TypeToken<ArrayList<Events>>() {

                }.type
                val tempList = Gson().fromJson<ArrayList<Events>>(jsonArray.toString(), eType)
                if (tempList != null) {
                    arrEvents.addAll(tempList)
                    adapterEvents.notifyDataSetChanged()
                }
                // Toggles the empty-state panel: hidden when any events are held, otherwise shown
                // with the no-events message.
                if (arrEvents.size > 0) {
                    val llEmpty: LinearLayout = view!!.findViewById(R.id.ll_empty)
                    llEmpty.visibility = View.GONE
                } else {
                    val llEmpty: LinearLayout = view!!.findViewById(R.id.ll_empty)
                    llEmpty.visibility = View.VISIBLE
                    val tvError: CircularBookTextView = view!!.findViewById(R.id.tv_empty)
                    tvError.text = getString(R.string.noEventsAvailable)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The listener's own page number is ignored, and the fragment's page counter is advanced
     * instead. For example, with totalCount 45 and 20 events loaded, a scroll to the end raises
     * page from 1 to 2 and fetches it; once 45 are loaded, nothing more is requested.
     */
    private fun setLoadMoreListener() {
        val rvTagsCategories : RecyclerView = view!!.findViewById(R.id.rv_common)
        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(_page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading) {
                    if (arrEvents.size < totalCount) {
                        page += 1
                        callEvents()
                    }
                }
            }
        })
    }

    /**
     * Reads category, city and title only when a "header" argument exists. Otherwise categryid and
     * cityid stay 0, Header is left unassigned and a generic events title is shown. With header
     * "Parks" and cityName "Xi'an" the title reads "Parks Xi'an".
     */
    @SuppressLint("SetTextI18n")
    private fun intentData() {
        val bundle = arguments
        val tvTitle : CircularBoldTextView = rootView.findViewById(R.id.tvTittle)
        if (bundle != null && bundle.getString("header") != null) {
            Header = bundle.getString("header")!!
            categryid = bundle.getInt("categoryId")
            cityid = bundle.getInt("cityId")
            tvTitle.text = bundle.getString("header") + " " + bundle.getString("cityName")
        } else {
            tvTitle.text = curr_Activity.getString(R.string.events)
        }

    }


    /**
     * Sets up pull-to-refresh, the list's layout manager and its adapter over arrEvents. It must
     * run before anything that notifies adapterEvents or reads manager.
     */
    private fun setActions() {
        val swipe_refresh :SwipeRefreshLayout = view!!.findViewById(R.id.refresh)
        swipe_refresh.setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_Activity)
        val rvCommon : RecyclerView = view!!.findViewById(R.id.rv_common)
        rvCommon.setLayoutManager(manager)
        adapterEvents = AdapterEvents(curr_Activity, arrEvents, this@EventsFragment)
        val rvCommonAdapt : RecyclerView = view!!.findViewById(R.id.rv_common)
        rvCommonAdapt.setAdapter(adapterEvents)

    }


    /**
     * Starts paging over from page 1. The counter bump invalidates any response still pending, and
     * the list and total are emptied before the first page is requested.
     */
    override fun onRefresh() {
        refreshCount += 1
        page = 1
        totalCount = 0
        arrEvents.clear()
        adapterEvents.notifyDataSetChanged()
        val loadMore : LinearLayout = view!!.findViewById(R.id.load_more)
        loadMore.visibility = View.GONE
        callEvents()
    }

    /**
     * Requests the current page with the chosen tags and dates and appends its events. Paging
     * state is restored in the branch that handles a request that could not be started, so a later
     * scroll retries the same page.
     */
    private fun callEvents() {
        val ids = ArrayList<Int>()
        for (i in arrTagsCategories) {
            if (i.isSelected) {
                ids.add(i.id)
            }
        }
        // A non-empty list means a later page is loading, so the footer spinner is shown; the
        // first page relies on the pull-to-refresh indicator instead.
        if(arrEvents.size > 0) {
            val loadMore : LinearLayout = view!!.findViewById(R.id.load_more)
            loadMore.visibility = View.VISIBLE
        }
        isLoading = true
        // An unset bound is sent as an empty string.
        var startDate = ""
        var endDate = ""
        if (filterDate != null) {
            startDate = SUtil.serverDateFormat.format(filterDate)
        }
        if (filterMaxDate != null) {
            endDate = SUtil.serverDateFormat.format(filterMaxDate)
        }
        // Snapshot compared in the callback. For example, a refresh while page 2 is pending moves
        // refreshCount from 1 to 2, so the page 2 response, which carries 1, is ignored.
        val refreshAtCall = refreshCount
        // Category and city are sent as strings, the selected tag ids as a list, and page picks
        // which page of results comes back.
        val call = APIClient.getClientV2().EventList(MyAppSession.locale, categryid.toString(), cityid.toString(), ids, startDate, endDate, page)
        if (APIClient.getResponse(call, curr_Activity, this, true, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // Fragment views and getString are used below, so nothing runs once the
                    // fragment is detached.
                    if (isAdded && refreshAtCall == refreshCount) {
                        // Checked before the new events are added, so an empty list means this was
                        // the first page and its pull-to-refresh indicator is stopped; otherwise
                        // the footer spinner is hidden.
                        if (arrEvents.size == 0) {
                            val swipe_refresh : SwipeRefreshLayout = view!!.findViewById(R.id.refresh)
                            swipe_refresh.isRefreshing = false
                        } else {
                            val loadMore : LinearLayout = view!!.findViewById(R.id.load_more)
                            loadMore.visibility = View.GONE
                        }
                        isLoading = false
                        if (response != null) {
                            try {
                                val json = JSONObject(response)
                                // Only page 1's raw response overwrites this key, so the cache
                                // holds the latest first page fetched, not a later page. The key is
                                // built from category and city, for example categryid 3 and cityid
                                // 12 give "EventResponse3_city_12".
                                if (page == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("EventResponse"+categryid+"_city_"+cityid, response.toString())
                                // Events sit under data.data and the count under data.total, the
                                // same layout loadTemporaryData reads back from the cache.
                                val jsonObject = json.getJSONObject("data")
                                val jsonArray = jsonObject.getJSONArray("data")
                                // The server total drives the scroll listener's stop condition.
                                totalCount = jsonObject.optInt("total")
                                val eType = object : TypeToken<ArrayList<Events>>() {

                                }.type
                                val tempList = Gson().fromJson<ArrayList<Events>>(jsonArray.toString(), eType)
                                if (tempList != null) {
                                    arrEvents.addAll(tempList)
                                    adapterEvents.notifyDataSetChanged()
                                }
                                if (arrEvents.size > 0) {
                                    val llEmpty: LinearLayout = view!!.findViewById(R.id.ll_empty)
                                    llEmpty.visibility = View.GONE
                                } else {
                                    val llEmpty: LinearLayout = view!!.findViewById(R.id.ll_empty)
                                    llEmpty.visibility = View.VISIBLE
                                    val tvError: CircularBookTextView = view!!.findViewById(R.id.tv_empty)
                                    tvError.text = getString(R.string.noEventsAvailable)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            })) {

        } else {
            // Runs when getResponse returns false. With nothing shown, the spinner stops and the
            // cached first page is shown instead. With events already shown, page is lowered so
            // the next scroll asks for the same page again, for example from 3 back to 2.
            isLoading = false
            if (arrEvents.size == 0) {
                val swipe_refresh : SwipeRefreshLayout = view!!.findViewById(R.id.refresh)
                swipe_refresh.isRefreshing = false
                loadTemporaryData()
            } else {
                page -= 1
                val loadMore : LinearLayout = view!!.findViewById(R.id.load_more)
                loadMore.visibility = View.GONE
            }
        }
    }

    /**
     * The back and filter buttons both route to onClick.
     */
    private fun setlistener() {
        val btnBack : ImageView = view!!.findViewById(R.id.ivBack)
        btnBack.setOnClickListener(this)
        val ivFilter : ImageView = view!!.findViewById(R.id.btn_Filter)
        ivFilter.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                curr_Activity.onBackPressed()
            }
            R.id.btn_Filter -> {
                showFilterPopUp()
            }
        }
    }

    /**
     * Builds the filter dialog each time it opens, rebinding the tick, label and date views that
     * select updates. It opens on the category tab, and the date bounds in force are saved so
     * cancelling can restore them.
     */
    private fun showFilterPopUp() {
        val dialogBuilder = AlertDialog.Builder(curr_context)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_categories_data, null, false)
        val rvTagsCategories = dialogView.findViewById(R.id.rvTagsCategories) as RecyclerView
        val btnClear = dialogView.findViewById(R.id.btnClear) as TextView
        val btnApply = dialogView.findViewById(R.id.btnApply) as TextView
        val btnCatgry: TextView = dialogView.findViewById(R.id.btnCatgry)
        val btnData: TextView = dialogView.findViewById(R.id.btnData)
        val llDate: LinearLayout = dialogView.findViewById(R.id.llDate)
        val llData: LinearLayout = dialogView.findViewById(R.id.ll_Data)
        iv_datepick = dialogView.findViewById(R.id.iv_datepick)
        llAll = dialogView.findViewById(R.id.llAll)
        llToday = dialogView.findViewById(R.id.llToday)
        llTomorrow = dialogView.findViewById(R.id.llTomorrow)
        llThisWeek = dialogView.findViewById(R.id.llThisWeek)
        llThisWeekend = dialogView.findViewById(R.id.llThisWeekend)
        llNextWeekend = dialogView.findViewById(R.id.llNextWeekend)
        btn_tick1 = dialogView.findViewById(R.id.btn_tick1)
        btn_tick2 = dialogView.findViewById(R.id.btn_tick2)
        btn_tick3 = dialogView.findViewById(R.id.btn_tick3)
        btn_tick4 = dialogView.findViewById(R.id.btn_tick4)
        btn_tick5 = dialogView.findViewById(R.id.btn_tick5)
        btn_tick6 = dialogView.findViewById(R.id.btn_tick6)
        tv_All = dialogView.findViewById(R.id.tv_All)
        tv_Today = dialogView.findViewById(R.id.tv_Today)
        tv_Tomorrow = dialogView.findViewById(R.id.tv_Tomorrow)
        tv_Thisweek = dialogView.findViewById(R.id.tv_Thisweek)
        tv_Thisweekend = dialogView.findViewById(R.id.tv_Thisweekend)
        tv_Nextweekend = dialogView.findViewById(R.id.tv_Nextweekend)
        tvDate = dialogView.findViewById(R.id.tvDate)
        val appliedDate = filterDate
        val appliedMaxDate = filterMaxDate
        // Shows the option in force. For options 0 to 5 this also recomputes the dates from the
        // current day, so a range applied on an earlier day is recalculated on reopening.
        select(filterPosition)
        llAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                select(0)
            }
        })
        llToday.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                select(1)
            }
        })
        llTomorrow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                select(2)
            }
        })
        llThisWeek.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                select(3)
            }
        })
        llThisWeekend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                select(4)
            }
        })
        llNextWeekend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                select(5)
            }
        })
        btnCatgry.setTextColor(resources.getColor(R.color.colorAccent))
        btnData.setTextColor(resources.getColor(R.color.colorTextDark))
        val manager = LinearLayoutManager(curr_Activity)
        rvTagsCategories.setLayoutManager(manager)
        // The adapter shares arrTagsCategories, so tags appended by callMoreTagList appear once it
        // is notified.
        val adapterTagsCategories = AdapterTagsCategories(curr_Activity, arrTagsCategories)
        rvTagsCategories.setAdapter(adapterTagsCategories)

        // Loads further tag pages only when more than four tags are held and no page has yet
        // reported the end.
        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(_page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if(arrTagsCategories.size > 4) {
                    if (isLoadMore ) {
                        callMoreTagList(searchKey,adapterTagsCategories)
                    }
                }
            }
        })
        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()
        // Cancel restores the saved dates, since taps have already changed them. filterPosition
        // was never changed, so the next opening shows the old option again.
        alertDialog.setOnCancelListener {
            filterDate = appliedDate
            filterMaxDate = appliedMaxDate
        }


        // The two tab labels swap accent colours and switch between the tag list and the date
        // options panel.
        btnCatgry.setOnClickListener {
            btnCatgry.setTextColor(resources.getColor(R.color.colorAccent))
            btnData.setTextColor(resources.getColor(R.color.colorTextDark))
            llData.visibility = View.GONE
            rvTagsCategories.visibility = View.VISIBLE
        }
        btnData.setOnClickListener {
            btnCatgry.setTextColor(resources.getColor(R.color.colorTextDark))
            btnData.setTextColor(resources.getColor(R.color.colorAccent))
            rvTagsCategories.visibility = View.GONE
            llData.visibility = View.VISIBLE
        }
        llDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                chooseDate()
            }
        })
        // Commits the tapped option. The dates and tag selections are already in place, so
        // refreshing reloads page 1 with them.
        btnApply.setOnClickListener {
            filterPosition = filterTempPosition
            onRefresh()
            alertDialog.dismiss()
        }
        // Unselects every tag, clears both dates and resets to option 0, then reloads page 1
        // unfiltered.
        btnClear.setOnClickListener { v ->
            for (i in arrTagsCategories) {
                i.isSelected = false
            }
            filterDate = null
            filterMaxDate = null
            filterPosition = 0
            filterTempPosition = filterPosition
            onRefresh()
            alertDialog.dismiss()
        }
        alertDialog.show()

    }

    /**
     * tagPage is rolled back when a request fails. Each call asks for the page after the last one
     * loaded, and the results are appended.
     */
    private fun callMoreTagList(csv: String, adapter: AdapterTagsCategories?) {
        tagPage = tagPage+1
        val call = APIClient.getClientV2().getTags(MyAppSession.locale, csv, tagPage)
        if (!APIClient.getResponse(call, curr_Activity, this@EventsFragment, false, object : RetrofitResponse {
            override fun onResponse(result: String?) {
                if (isAdded) {
                    if (result != null) {
                        try {
                            val json = JSONObject(result)
                            val jsonObject = json.getJSONObject("data")
                            val jsonArray = jsonObject.getJSONArray("data")
                            // optInt yields 0 when "more" is absent too, so a page without that
                            // field also ends tag paging.
                            if(jsonObject.optInt("more") == 0){
                                isLoadMore = false
                            }
                            val eType = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val tempList = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), eType)
                            if (tempList != null) {
                                // New tags are appended after the ones already shown.
                                arrTagsCategories.addAll(tempList)
                            }
                            if (adapter != null) {
                                adapter?.notifyDataSetChanged()
                            }


                        } catch (e: Exception) {
                            tagPage--
                            e.printStackTrace()
                        }

                    } else tagPage--

                }
            }
        }))
            // Undoes the increment when getResponse returns false; a null result or a parse error
            // inside the callback undoes it there instead.
            tagPage--

    }

    /**
     * Positions are 0 all, 1 today, 2 tomorrow, 3 this week, 4 this weekend, 5 next weekend and 6
     * picked date. The dates are written at tap time. Only filterPosition waits for Apply, and
     * cancelling the dialog restores the dates it opened with. The tick and
     * label views are set only in showFilterPopUp, so this must not run before the dialog has been
     * built once.
     */
    private fun select(position: Int) {
        // The tapped option is held until Apply. Every tick is hidden and every label greyed
        // before the chosen one is highlighted.
        filterTempPosition = position
        btn_tick1.visibility = View.GONE
        btn_tick2.visibility = View.GONE
        btn_tick3.visibility = View.GONE
        btn_tick4.visibility = View.GONE
        btn_tick5.visibility = View.GONE
        btn_tick6.visibility = View.GONE
        tv_All.setTextColor(resources.getColor(R.color.colorLightDark))
        tv_Today.setTextColor(resources.getColor(R.color.colorLightDark))
        tv_Tomorrow.setTextColor(resources.getColor(R.color.colorLightDark))
        tv_Thisweek.setTextColor(resources.getColor(R.color.colorLightDark))
        tv_Thisweekend.setTextColor(resources.getColor(R.color.colorLightDark))
        tv_Nextweekend.setTextColor(resources.getColor(R.color.colorLightDark))
        tvDate.setTextColor(resources.getColor(R.color.colorLightDark))
        iv_datepick.setColorFilter(resources.getColor(R.color.colorLightDark))
        if (position == 0) {
            btn_tick1.visibility = View.VISIBLE
            tv_All.setTextColor(resources.getColor(R.color.colorAccent))

            filterDate = null
            filterMaxDate = null
        } else if (position == 1) {
            btn_tick2.visibility = View.VISIBLE
            tv_Today.setTextColor(resources.getColor(R.color.colorAccent))
            // Today only: both bounds are the current moment, and the request formats them with
            // SUtil.serverDateFormat.
            filterDate = Calendar.getInstance().time
            filterMaxDate = Calendar.getInstance().time
        } else if (position == 2) {
            btn_tick3.visibility = View.VISIBLE
            tv_Tomorrow.setTextColor(resources.getColor(R.color.colorAccent))
            // Tomorrow only, with both bounds one day ahead.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, 1)
            filterDate = calendar.time
            filterMaxDate = calendar.time
        } else if (position == 3) {
            btn_tick4.visibility = View.VISIBLE
            tv_Thisweek.setTextColor(resources.getColor(R.color.colorAccent))
            val calendar = Calendar.getInstance()
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so adding 8 minus it ends the
            // range on the coming Sunday. A Wednesday (4) adds 4, a Saturday (7) adds 1, and a
            // Sunday (1) adds 7, reaching the next Sunday.
            var dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            filterDate = calendar.time
            calendar.add(Calendar.DATE, 8 - dayOfWeek)
            filterMaxDate = calendar.time
        } else if (position == 4) {
            btn_tick5.visibility = View.VISIBLE
            tv_Thisweekend.setTextColor(resources.getColor(R.color.colorAccent))
            val calendar = Calendar.getInstance()
            var dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // Adding 7 minus the weekday reaches Saturday, and one more day gives Sunday. From a
            // Wednesday (4) the start is 3 days ahead; on Saturday it is today, and on Sunday it
            // is six days ahead.
            calendar.add(Calendar.DATE, 7 - dayOfWeek)
            filterDate = calendar.time
            calendar.add(Calendar.DATE, 1)
            filterMaxDate = calendar.time
        } else if (position == 5) {
            btn_tick6.visibility = View.VISIBLE
            tv_Nextweekend.setTextColor(resources.getColor(R.color.colorAccent))
            val calendar = Calendar.getInstance()
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // Starts on the next Monday and runs six more days to Sunday. A Wednesday (4) adds 5,
            // a Saturday (7) adds 2, and Sunday (1) takes the else branch and adds 1.
            if (dayOfWeek != 1) {
                calendar.add(Calendar.DATE, 9 - dayOfWeek)
            } else {
                calendar.add(Calendar.DATE, 1)
            }
            filterDate = calendar.time
            calendar.add(Calendar.DATE, 6)
            filterMaxDate = calendar.time
        } else if (position == 6) {
            if (filterDate != null){
                tvDate.setText(AppUtils.getTargetDate().format(filterDate))
            }
            iv_datepick.setColorFilter(resources.getColor(R.color.colorAccent))
            tvDate.setTextColor(resources.getColor(R.color.colorAccent))
        }

    }

    /**
     * Opens a picker on today's date. Choosing a day sets both bounds to that day and marks option
     * 6.
     */
    private fun chooseDate() {
        val calendar:Calendar = Calendar.getInstance()
        // Calendar months count from 0, the same base DatePickerDialog expects, so month is passed
        // on unchanged.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val year = calendar.get(Calendar.YEAR)
        val date = DatePickerDialog.OnDateSetListener { view, yy, mm, dd ->
            val myCalendar = Calendar.getInstance()
            myCalendar.set(Calendar.MONTH, mm)
            myCalendar.set(Calendar.DAY_OF_MONTH, dd)
            myCalendar.set(Calendar.YEAR, yy)
            filterDate = myCalendar.time
            filterMaxDate = myCalendar.time
            select(6)
        }

        val now = Calendar.getInstance()
        now.set(Calendar.YEAR, -12)
        val datePickerDialog = DatePickerDialog(curr_context, date, year, month, day)
        val datePicker = datePickerDialog.datePicker
        // Events lie ahead, so only dates from today on can be picked
        datePicker.minDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    /**
     * Called from onViewCreated, while tagPage is still 1 on a new fragment. It replaces the
     * dialog's tag list with the page it receives; a null result or a parse error leaves the list
     * as it was.
     */
    private fun callTagList(csv: String) {
        val call = APIClient.getClientV2().getTags(MyAppSession.locale, csv, tagPage)
        APIClient.getResponse(call, curr_Activity, this@EventsFragment, false, object : RetrofitResponse {
            override fun onResponse(result: String?) {
                if (isAdded) {
                    if (result != null) {
                        try {
                            val json = JSONObject(result)
                            val jsonObject = json.getJSONObject("data")
                            val jsonArray = jsonObject.getJSONArray("data")
                            val eType = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val tempList = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), eType)
                            if (tempList != null) {
                                // Cleared only once a list has been parsed, so a failed load keeps
                                // the earlier tags.
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(tempList)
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
     * Calls hideSearch on the containing parent while this fragment is visible; onPause reverses
     * it with showSearch.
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
