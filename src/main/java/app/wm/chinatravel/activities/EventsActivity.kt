/*
 * Shows a paged, pull-to-refresh list of events for one category and city, with a filter dialog
 * for tags and a date range. onCreate binds the list and reads the intent extras. It then starts a
 * fresh page-1 fetch, fills the list from the cached page-1 response, loads the first page of tags
 * and attaches the listeners. callEvents sends the selected tag ids, the filterDate/filterMaxDate
 * range and the current page. Each request carries the requestId that was current when it was
 * sent, so replies to a request made before a later onRefresh are dropped. The filter dialog
 * stages a date choice in filterTempPosition, and Apply or Clear commit the choice and call
 * onRefresh.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterEvents
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.modal.City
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

import kotlinx.android.synthetic.main.layout_commonlist.*

import org.json.JSONObject

/**
 * Activity that owns the event list state and acts as the click and swipe-refresh listener for its
 * own views.
 */
class EventsActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var adapterEvents: AdapterEvents
    var curr_activity: Activity = this
    var curr_context: Context = this
    lateinit var Header: String
    internal var arrEvents: ArrayList<Events> = ArrayList()
    lateinit var manager: LinearLayoutManager
    /**
     * Page number of the event list sent to the server; onRefresh resets it to 1 and onLoadMore
     * increments it.
     */
    private var page = 1
    /**
     * Page number for the tag list; callMoreTagList advances it before each request, so the first
     * extra request asks for page 2.
     */
    private var tagPage = 1
    /**
     * Generation counter that onRefresh increments. callEvents captures it per request so replies
     * from an older generation are ignored.
     */
    private var requestId = 0
    /**
     * Server-reported total row count; loading more stops once arrEvents reaches it. For example,
     * with a total of 45 and 20 rows loaded, a scroll to the end requests the next page.
     */
    private var totalCount = 0
    internal var selectedIds: ArrayList<String> = ArrayList()
    /**
     * Last applied date choice (0 to 6, see select). Only Apply and Clear write it, and the dialog
     * reopens with this choice highlighted.
     */
    var filterPosition = 0
    /**
     * Date choice currently highlighted in the open dialog; it becomes filterPosition only when
     * Apply is pressed.
     */
    var filterTempPosition = 0
    var searchKey = ""
    lateinit var iv_datepick: ImageView
    lateinit var llAll: LinearLayout
    lateinit var llToday: LinearLayout
    lateinit var llTomorrow: LinearLayout
    lateinit var llThisWeek: LinearLayout
    lateinit var llThisWeekend: LinearLayout
    lateinit var llNextWeekend: LinearLayout
    lateinit var btn_tick1: ImageView
    lateinit var btn_tick2: ImageView
    lateinit var btn_tick3: ImageView
    lateinit var btn_tick4: ImageView
    lateinit var btn_tick5: ImageView
    lateinit var btn_tick6: ImageView
    lateinit var tv_All: TextView
    lateinit var tv_Today: TextView
    lateinit var tv_Tomorrow: TextView
    lateinit var tv_Thisweek: TextView
    lateinit var tv_Thisweekend: TextView
    lateinit var tv_Nextweekend: TextView
    /**
     * Start and end of the date filter sent with each event request; null means no bound. select
     * and the date picker write these directly, without waiting for Apply.
     */
    var filterDate: Date? = null
    var filterMaxDate: Date? = null
    private var c: Calendar? = null
    lateinit var tvDate: TextView
    var categryid: Int = 0
   private var cityid: Int = 0
    var city: City? = null

    /**
     * True while an event request is in flight; onLoadMore checks it so that scrolling cannot
     * start a second page request.
     */
    internal var isLoading: Boolean = false
    /**
     * Cleared when a tag page reports a "more" value of 0; after that, scrolling the tag list
     * requests nothing further.
     */
    internal var isLoadMore = true

    /**
     * Tags shown in the filter dialog. callEvents sends the ids of the entries whose isSelected is
     * set, so this shared list carries the tag filter.
     */
    var arrTagsCategories: ArrayList<TagsModel> = ArrayList()

    /**
     * The order is required. setActions creates adapterEvents before onRefresh and
     * loadTemporaryData notify it, and intentData sets categryid and cityid before they form the
     * request and the cache key. onRefresh runs before loadTemporaryData, so the cached rows
     * appear while page 1 is still being fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_commonlist)
        setActions()
        intentData()
        onRefresh()
        loadTemporaryData()
        callTagList(searchKey)
        setLoadMoreListener()
        setlistener()
    }

    /**
     * Reads the extras only when "header" is present. Otherwise categryid and cityid stay 0 and
     * the title is left unchanged.
     */
    private fun intentData() {
        val intent = intent
        if (intent!!.getStringExtra("header") != null) {

            Header = intent!!.getStringExtra("header")
            categryid = intent.getIntExtra("categoryId", 0)
            cityid = intent.getIntExtra("cityId", 0)
            city =
                intent.getSerializableExtra("city") as City
            tvTittle.text = "$Header ${city?.cityName}"

        }
    }

    /**
     * Restores the last saved page-1 response, stored under a key such as "EventResponse3_city_12"
     * for category 3 and city 12. The expected shape is {"data":{"data":[...],"total":n}}. A parse
     * error is printed and leaves the list as it was.
     */
    private fun loadTemporaryData() {
        val resposeString = MyAppPreferences.getInstance(curr_context)
            .getFromPreference("EventResponse" + categryid + "_city_" + cityid)
        if (resposeString != null) {
            try {
                val jsonObject = JSONObject(resposeString).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("data")
                totalCount = jsonObject.optInt("total")

                val mainType = object : TypeToken<ArrayList<Events>>() {

                }.type
                val data = Gson().fromJson<ArrayList<Events>>(jsonArray.toString(), mainType)
                if (data != null) {
                    arrEvents.addAll(data)
                    adapterEvents.notifyDataSetChanged()
                }

                if (arrEvents.size > 0) {
                    ll_empty.visibility = View.GONE
                } else {
                    ll_empty.visibility = View.VISIBLE
                    tv_empty.text = getString(R.string.noEventsAvailable)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Pages the event list as the user scrolls toward its end, using the shared layout manager.
     */
    private fun setLoadMoreListener() {
        rv_common.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // The isLoading check keeps requests to one at a time. The size check stops paging
                // once every row the server reported is loaded, and it also blocks paging while
                // totalCount is 0 after a refresh.
                if (!isLoading && arrEvents.size < totalCount) {
                    page++
                    callEvents()
                }
            }

        })
    }

    // 0 all, 1 today, 2 tomorrow, 3 this week, 4 this weekend, 5 next weekend, 6 picked date
    private fun select(i: Int) {

        // Records the highlighted choice in the dialog without committing it. The tick, text and
        // date views are bound in showFilterPopUp, so this method may only run while that dialog
        // is open.
        filterTempPosition = i

        // Clears every highlight first, so at most one option is marked after the branch below.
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

        if (i == 0) {
            btn_tick1.visibility = View.VISIBLE
            tv_All.setTextColor(resources.getColor(R.color.colorAccent))
            filterDate = null
            filterMaxDate = null

        } else if (i == 1) {
            btn_tick2.visibility = View.VISIBLE
            tv_Today.setTextColor(resources.getColor(R.color.colorAccent))
            filterDate = Calendar.getInstance().time
            filterMaxDate = Calendar.getInstance().time
        } else if (i == 2) {
            btn_tick3.visibility = View.VISIBLE
            tv_Tomorrow.setTextColor(resources.getColor(R.color.colorAccent))
            val cal = Calendar.getInstance()
            cal.add(Calendar.DATE, 1)
            filterDate = cal.time
            filterMaxDate = cal.time
        } else if (i == 3) {
            btn_tick4.visibility = View.VISIBLE
            tv_Thisweek.setTextColor(resources.getColor(R.color.colorAccent))
            // Range is today through the coming Sunday (DAY_OF_WEEK counts Sunday=1 to
            // Saturday=7). For example, on a Wednesday (4) the method adds 8-4=4 days. On a Sunday
            // it adds 7, which reaches the following Sunday.
            val cal = Calendar.getInstance()
            val day = cal.get(Calendar.DAY_OF_WEEK)
            filterDate = cal.time
            cal.add(Calendar.DATE, 8 - day)
            filterMaxDate = cal.time
        } else if (i == 4) {
            btn_tick5.visibility = View.VISIBLE
            tv_Thisweekend.setTextColor(resources.getColor(R.color.colorAccent))
            // Range is the next Saturday and the Sunday after it. For example, on a Wednesday (4)
            // it adds 7-4=3 days to reach Saturday, then 1 more. On a Saturday it adds 0, so the
            // range is today and tomorrow.
            val cal = Calendar.getInstance()
            val day = cal.get(Calendar.DAY_OF_WEEK)
            cal.add(Calendar.DATE, 7 - day)
            filterDate = cal.time
            cal.add(Calendar.DATE, 1)
            filterMaxDate = cal.time
        } else if (i == 5) {
            btn_tick6.visibility = View.VISIBLE
            tv_Nextweekend.setTextColor(resources.getColor(R.color.colorAccent))
            // Start is the next Monday and end is six days later. For example, on a Wednesday (4)
            // it adds 9-4=5 days. Sunday is handled separately because 9-1=8 would skip the Monday
            // directly after it.
            val cal = Calendar.getInstance()
            val day = cal.get(Calendar.DAY_OF_WEEK)
            if (day != Calendar.SUNDAY) {
                cal.add(Calendar.DATE, 9 - day)
            } else {
                cal.add(Calendar.DATE, 1)
            }
            filterDate = cal.time
            cal.add(Calendar.DATE, 6)
            filterMaxDate = cal.time
        } else if (i == 6) {
            // Choice 6 keeps the dates the picker already stored and only shows and highlights
            // them. When the dialog reopens with position 6, the stored filterDate is displayed.
            if (filterDate != null)
                tvDate.text = AppUtils.targetDate!!.format(filterDate!!)
            iv_datepick.setColorFilter(resources.getColor(R.color.colorAccent))
            tvDate.setTextColor(resources.getColor(R.color.colorAccent))

        }
    }

    /**
     * Opens a date picker that starts on today's date. The picked day becomes both bounds of the
     * filter and choice 6 is selected.
     */
    private fun chooseDate() {
        val cal = Calendar.getInstance()
        val mM = cal.get(Calendar.MONTH)
        val mD = cal.get(Calendar.DATE)
        val mY = cal.get(Calendar.YEAR)
        val listener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            val newCalendar = Calendar.getInstance()
            newCalendar.set(Calendar.MONTH, monthOfYear)
            newCalendar.set(Calendar.DATE, dayOfMonth)
            newCalendar.set(Calendar.YEAR, year)
            filterDate = newCalendar.time
            filterMaxDate = newCalendar.time
            select(6)
        }
        val today = Calendar.getInstance()
        today.set(Calendar.YEAR, -12)
        val dialog = DatePickerDialog(curr_context, listener, mY, mM, mD)
        val dp = dialog.datePicker
        // Events lie ahead, so the earliest date the picker allows is today.
        dp.minDate = System.currentTimeMillis()
        dialog.show()
    }

    /**
     * Loads the first page of tags for the given key. A successful parse replaces
     * arrTagsCategories, while errors and a null response leave it unchanged.
     */
    private fun callTagList(csv: String) {
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(call, curr_activity, null, false,
            object : RetrofitResponse {

                override fun onResponse(response: String?) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response).getJSONObject("data")
                            val jsonArray = jsonObject.getJSONArray("data")
                            val mainType = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val data =
                                Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), mainType)
                            if (data != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(data)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

            })
    }

    /**
     * Requests the current page of events. The reply either replaces the list (page 1) or extends
     * it, and it updates totalCount, the cache and the empty view.
     */
    private fun callEvents() {
        val ids = ArrayList<Int>()
        for (tagsModel in arrTagsCategories)

            if (tagsModel.isSelected) {

                ids.add(tagsModel.id)
            }
        // The footer spinner is shown only when rows already exist. A first-page load relies on
        // the pull-to-refresh indicator instead.
        if (arrEvents.size > 0) {
            load_more.visibility = View.VISIBLE
        }
        isLoading = true
        // Captured now and compared in the callback. A refresh that runs before the reply arrives
        // changes requestId, and the reply is then discarded.
        val reqId = requestId


        // Dates use SUtil.serverDateFormat, and a missing bound is sent as an empty string.
        val startDate = if (filterDate != null) SUtil.serverDateFormat.format(filterDate) else ""
        val endDate = if (filterMaxDate != null) SUtil.serverDateFormat.format(filterMaxDate) else ""

        val call = APIClient.getClientV2().EventList(
            MyAppSession.getLocale(),
            categryid.toString(),
            cityid.toString(),
            ids, startDate,
            endDate, page
        )
        // When getResponse returns false, the else block does the same cleanup as the callback.
        // That keeps isLoading from staying true and blocking every later onLoadMore.
        if (!APIClient.getResponse(call, curr_activity, null, true,
                object : RetrofitResponse {

                    override fun onResponse(response: String?) {

                        // A stale reply only hides the footer. It leaves isLoading to the newer
                        // request, which set isLoading itself.
                        if (reqId != requestId) {
                            load_more.visibility = View.GONE
                            return
                        }
                        // This mirrors the start of the request: the refresh indicator stops when
                        // the list was empty, and the footer hides otherwise.
                        if (arrEvents.size == 0) {

                            refresh.isRefreshing = false
                        } else {
                            load_more.visibility = View.GONE
                        }
                        isLoading = false
                        if (response != null) {
                            try {
                                val jsonObject = JSONObject(response)
                                // The raw response is stored under the key loadTemporaryData
                                // reads. Only page 1 is stored, so it holds the first page
                                // fetched.
                                if (page == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("EventResponse" + categryid + "_city_" + cityid,
                                    response.toString())

                                val jsonObject1 = jsonObject.getJSONObject("data")
                                val jsonArray = jsonObject1.getJSONArray("data")
                                // A missing "total" reads as 0 through optInt, which stops further
                                // paging.
                                totalCount = jsonObject1.optInt("total")

                                val mainType = object : TypeToken<ArrayList<Events>>() {

                                }.type
                                val data = Gson().fromJson<ArrayList<Events>>(
                                    jsonArray.toString(),
                                    mainType
                                )
                                if (data != null) {
                                    // Later pages are appended; page 1 replaces the list, which
                                    // may still hold the cached rows.
                                    if (page == 1) arrEvents.clear()
                                    arrEvents.addAll(data)
                                    adapterEvents.notifyDataSetChanged()
                                }

                                if (arrEvents.size > 0) {
                                    ll_empty.visibility = View.GONE
                                } else {
                                    ll_empty.visibility = View.VISIBLE
                                    tv_empty.text = getString(R.string.noEventsAvailable)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }

                })
        ) {
            isLoading = false
            if (arrEvents.size == 0) {
                refresh.isRefreshing = false
            } else {
                load_more.visibility = View.GONE
            }
        }
    }

    /**
     * Creates the list's layout manager and adapter. Both wrap arrEvents, so later changes to that
     * list only need a notify call.
     */
    private fun setActions() {

        refresh.setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_activity)
        rv_common.layoutManager = manager
        adapterEvents = AdapterEvents(curr_activity, arrEvents, null)
        rv_common.adapter = adapterEvents

    }

    /**
     * Starts over from page 1. The list is cleared and notified before the request, and requestId
     * is bumped so that replies still in flight from earlier pages are ignored.
     */
    override fun onRefresh() {
        page = 1
        requestId++
        totalCount = 0
        arrEvents.clear()
        adapterEvents.notifyDataSetChanged()
        callEvents()
    }

    private fun setlistener() {

        btn_Filter.setOnClickListener(this)
        ivBack.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when (v.id) {

            R.id.btn_Filter -> showFilterPopUp()

            R.id.ivBack -> {
                onBackPressed()
            }
        }
    }

    /**
     * Each call inflates a new dialog and rebinds the lateinit view fields. select and chooseDate
     * then act on the views of the dialog most recently opened.
     */
    private fun showFilterPopUp() {

        val builder = android.support.v7.app.AlertDialog.Builder(curr_context)
        val dialogView = layoutInflater.inflate(
            R.layout.dialog_categories_data,
            null,
            false
        )

        val rvTagsCategories = dialogView.findViewById(R.id.rvTagsCategories) as RecyclerView
        val btnClear = dialogView.findViewById(R.id.btnClear) as TextView
        val btnApply = dialogView.findViewById(R.id.btnApply) as TextView
        val btnCatgry = dialogView.findViewById(R.id.btnCatgry) as TextView
        val btnData = dialogView.findViewById(R.id.btnData) as TextView
        val llDate = dialogView.findViewById(R.id.llDate) as LinearLayout
        val ll_Data = dialogView.findViewById(R.id.ll_Data) as LinearLayout
        iv_datepick = dialogView.findViewById(R.id.iv_datepick) as ImageView
        llAll = dialogView.findViewById(R.id.llAll) as LinearLayout
        llToday = dialogView.findViewById(R.id.llToday) as LinearLayout
        llTomorrow = dialogView.findViewById(R.id.llTomorrow) as LinearLayout
        llThisWeek = dialogView.findViewById(R.id.llThisWeek) as LinearLayout
        llThisWeekend = dialogView.findViewById(R.id.llThisWeekend) as LinearLayout
        llNextWeekend = dialogView.findViewById(R.id.llNextWeekend) as LinearLayout
        btn_tick1 = dialogView.findViewById(R.id.btn_tick1) as ImageView
        btn_tick2 = dialogView.findViewById(R.id.btn_tick2) as ImageView
        btn_tick3 = dialogView.findViewById(R.id.btn_tick3) as ImageView
        btn_tick4 = dialogView.findViewById(R.id.btn_tick4) as ImageView
        btn_tick5 = dialogView.findViewById(R.id.btn_tick5) as ImageView
        btn_tick6 = dialogView.findViewById(R.id.btn_tick6) as ImageView
        tv_All = dialogView.findViewById(R.id.tv_All) as TextView
        tv_Today = dialogView.findViewById(R.id.tv_Today) as TextView
        tv_Tomorrow = dialogView.findViewById(R.id.tv_Tomorrow) as TextView
        tv_Thisweek = dialogView.findViewById(R.id.tv_Thisweek) as TextView
        tv_Thisweekend = dialogView.findViewById(R.id.tv_Thisweekend) as TextView
        tv_Nextweekend = dialogView.findViewById(R.id.tv_Nextweekend) as TextView
        tvDate = dialogView.findViewById(R.id.tvDate) as TextView

        // Restores the highlight of the last applied date choice; any earlier uncommitted tap is
        // discarded along with filterTempPosition.
        select(filterPosition)

        llAll.setOnClickListener {
            select(0)
        }
        llToday.setOnClickListener {
            select(1)
        }
        llTomorrow.setOnClickListener {
            select(2)
        }
        llThisWeek.setOnClickListener {
            select(3)
        }
        llThisWeekend.setOnClickListener {
            select(4)
        }

        llNextWeekend.setOnClickListener {
            select(5)
        }

        btnCatgry.setTextColor(resources.getColor(R.color.colorAccent))
        btnData.setTextColor(resources.getColor(R.color.colorTextDark))
        val manager = LinearLayoutManager(curr_activity)
        rvTagsCategories.layoutManager = manager
        val adapterTagsCategories = AdapterTagsCategories(curr_activity, arrTagsCategories)
        rvTagsCategories.adapter = adapterTagsCategories

        // Pages the tag list inside the dialog. It only starts once more than 4 tags are loaded
        // and stops after a page reports no more.
        rvTagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                if (arrTagsCategories.size > 4) {
                    if (isLoadMore) {
                        callMoreTagList(searchKey, adapterTagsCategories)

                    }
                }
            }

        })

        builder.setView(dialogView)

        val dialog = builder.create()

        // The two tabs switch between the tag list and the date options by swapping visibility,
        // and the active tab is marked in the accent colour.
        btnCatgry.setOnClickListener {
            btnCatgry.setTextColor(resources.getColor(R.color.colorAccent))
            btnData.setTextColor(resources.getColor(R.color.colorTextDark))

            ll_Data.visibility = View.GONE
            rvTagsCategories.visibility = View.VISIBLE
        }
        btnData.setOnClickListener {
            btnCatgry.setTextColor(resources.getColor(R.color.colorTextDark))
            btnData.setTextColor(resources.getColor(R.color.colorAccent))

            rvTagsCategories.visibility = View.GONE
            ll_Data.visibility = View.VISIBLE
        }
        llDate.setOnClickListener {
            chooseDate()
        }
        // Commits the staged date choice and refetches from page 1. Tag selections are already on
        // arrTagsCategories, and the dates were set by select.
        btnApply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                filterPosition = filterTempPosition
                onRefresh()
                dialog.dismiss()

            }

        })

        // Resets every filter, deselecting all tags, dropping both dates and returning to choice
        // 0, then refetches from page 1.
        btnClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                for (tagsModel in arrTagsCategories) {
                    tagsModel.isSelected = false
                }
                filterDate = null
                filterMaxDate = null
                filterPosition = 0
                filterTempPosition = 0
                onRefresh()
                dialog.dismiss()

            }

        })
        dialog.show()
    }

    /**
     * Appends the next page of tags to arrTagsCategories and refreshes the dialog's adapter. The
     * adapter may be null, in which case only the list grows.
     */
    internal fun callMoreTagList(
        tagkey: String,
        adapterTagsCategories: AdapterTagsCategories?
    ) {
        // Advanced before the request. A failed request still moves on, so the next call asks for
        // the page after it.
        tagPage++
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), tagkey, tagPage)
        APIClient.getResponse(call, curr_activity, null, false,
            object : RetrofitResponse {

                override fun onResponse(response: String?) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response).getJSONObject("data")
                            val jsonArray = jsonObject.getJSONArray("data")
                            val more = jsonObject.optInt("more")
                            // A missing "more" field also reads as 0, which ends tag paging.
                            if (more == 0) isLoadMore = false
                            val mainType = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val data =
                                Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), mainType)
                            if (data != null) {
                                arrTagsCategories.addAll(data)
                            }

                            adapterTagsCategories?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            })
    }

}
