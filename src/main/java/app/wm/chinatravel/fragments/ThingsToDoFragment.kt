/*
 * Shows a paged list of things to do for one category and city, with a tag filter dialog, inside a
 * parent fragment that must implement CityContainer. onViewCreated wires the list, reads the
 * arguments, starts a refresh, shows the cached first page, fetches the first tag page and sets
 * the listeners. callThingsToDo sends the selected tag ids with the current page and merges the
 * reply into arrThings. Scrolling near the end asks for the next page while fewer than totalCount
 * items are held and no request is pending. onRefresh resets paging and raises requestGeneration,
 * so older replies are dropped; swiping, Apply and Clear all go through it.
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
import app.wm.chinatravel.adapters.AdapterThingstToDo
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.modal.Things
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * The fragment is its own click and refresh listener: setActions and setlistener register `this`.
 */
class ThingsToDoFragment : Fragment(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {


    lateinit var rootView: View

    /**
     * This is the parent fragment, which is cast to CityContainer at the end of onCreateView.
     */
    lateinit var curr_Fragment: Fragment

    lateinit var curr_context: Context
    lateinit var curr_Activity: Activity

    lateinit var adapterThingstToDo: AdapterThingstToDo

    /**
     * True while a things request is pending. onLoadMore checks it so only one page request runs
     * at a time. It is cleared by a current-generation reply, or when getResponse makes no
     * request.
     */
    internal var isLoading: Boolean = false

    // Raised on every refresh, so responses to requests made before it are ignored.
    private var requestGeneration = 0

    lateinit var manager: LinearLayoutManager
    /**
     * This is the "total" value from the latest parsed reply. It is 0 after a refresh, so
     * onLoadMore asks for no further page until a reply arrives.
     */
    private var totalCount: Int = 0
    internal var arrThings = ArrayList<Things>()
    /**
     * The things page is 1-based and separate from tagPage, which pages the tag list in the filter
     * dialog.
     */
    private var page = 1
    private var tagPage = 1
    internal var selectedIds = ArrayList<String>()
    /**
     * This is the search term sent with every tag request.
     */
    var searchKey = ""
    var categryid: Int = 0
    private var cityid: Int = 0


    /**
     * This list is shared by the filter dialog's adapter and callThingsToDo. Its isSelected flags
     * are the active filter, and they persist between openings of the dialog.
     */
    var arrTagsCategories = ArrayList<TagsModel>()

    lateinit var cityContainer: CityContainer

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.layout_commonlist, container, false)

        curr_Fragment = parentFragment!!
        curr_context = context!!
        curr_Activity = activity!!
        cityContainer = curr_Fragment as CityContainer

        return rootView
    }

    lateinit var Header: String

    /**
     * The ids are read only when a "header" string is present; otherwise categryid and cityid stay
     * 0. The title is the header and the city name joined by one space.
     */
    private fun intentData() {

        val bundle = arguments

        if (bundle?.getString("header") != null) {
            Header = bundle.getString("header")!!
            categryid = bundle.getInt("categoryId")
            cityid = bundle.getInt("cityId")
            rootView.findViewById<CircularBoldTextView>(R.id.tvTittle).text =
                bundle.getString("header") + " " + bundle.getString("cityName")
        } else {
            rootView.findViewById<CircularBoldTextView>(R.id.tvTittle).text =
                curr_Activity.getString(R.string.thingsToDoType)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters. setActions creates manager and adapterThingstToDo, which onRefresh,
        // loadTemporaryData and setLoadMoreListener all use. intentData sets the ids before
        // onRefresh builds the first request.
        setActions()
        intentData()
        onRefresh()
        // The cached items added here stay visible until page 1 from the server replaces them.
        loadTemporaryData()
        callTagList(searchKey)
        setLoadMoreListener()
        setlistener()

    }

    // Shows the last cached response for this category and city.
    private fun loadTemporaryData() {
        // The key holds both ids, so each category and city pair has its own cache. For example,
        // categryid 3 and cityid 7 give "ParkResponse3_city_7".
        val temp = MyAppPreferences.getInstance(curr_context)
            .getFromPreference("ParkResponse" + categryid + "_city_" + cityid)

        if (temp != null) {
            try {
                var data: JSONObject?
                data = JSONObject(temp).getJSONObject("data")


                // The reply is expected to be an object whose "data" object holds a "data" array
                // of items and a "total" count.
                val accom = data.getJSONArray("data")
                totalCount = data.optInt("total")
                val type = object : TypeToken<ArrayList<Things>>() {

                }.type
                val arrData: java.util.ArrayList<Things>? =
                    Gson().fromJson<ArrayList<Things>>(accom.toString(), type)


                if (arrData != null) {
                    arrThings.addAll(arrData)

                    adapterThingstToDo.notifyDataSetChanged()
                }

                // The empty-state panel is shown only when nothing is listed after the cache is
                // merged.
                if (arrThings.size > 0) {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty)
                        .setText(getString(R.string.noDataAvailable))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    private fun setLoadMoreListener() {

        // The listener's own page argument is ignored; the fragment advances its own page. For
        // example, with totalCount 25 and 10 items held, page goes from 1 to 2 and a request is
        // sent.
        requireView().findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(
            object : EndlessRecyclerViewScrollListener(
                manager
            ) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    if (!isLoading) {
                        if (arrThings.size < totalCount) {
                            this@ThingsToDoFragment.page += 1
                            callThingsToDo()
                        }
                    }
                }
            }
        )
    }


    private fun setActions() {

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        manager = LinearLayoutManager(curr_Activity)
        requireView().findViewById<RecyclerView>(R.id.rv_common).setLayoutManager(manager)


        adapterThingstToDo = AdapterThingstToDo(curr_Activity, arrThings, this)
        requireView().findViewById<RecyclerView>(R.id.rv_common).setAdapter(adapterThingstToDo)

    }


    /**
     * Called by a swipe, by the dialog's Apply and Clear buttons, and once from onViewCreated. It
     * empties the list and restarts from page 1.
     */
    override fun onRefresh() {
        requestGeneration += 1
        requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        page = 1
        totalCount = 0
        arrThings.clear()
        adapterThingstToDo.notifyDataSetChanged()
        callThingsToDo()
    }

    /**
     * Selected tag ids are collected again on each call, so a filter change applies from the next
     * request onward.
     */
    private fun callThingsToDo() {


        var tags = java.util.ArrayList<Int>()
        for (i in arrTagsCategories) {
            if (i.isSelected)
                tags.add(i.id)
        }

        // The load_more footer shows only when appending to a non-empty list. For the first page,
        // the swipe spinner is the indicator.
        if (arrThings.size > 0) {
            requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }
        isLoading = true
        // The generation is captured now, so the reply can tell whether a refresh happened while
        // it was in flight.
        val generation = requestGeneration
        val call = APIClient.getClientV2().ThemePark(
            MyAppSession.getLocale(),
            categryid.toString(), cityid.toString(),
            tags, page
        )
        // The boolean result tells whether a request was actually made; the branch below depends
        // on it.
        val isInternetOn = APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {

                // Replies are ignored once the fragment is detached or a newer refresh has
                // started, so they cannot touch a missing view or mix pages.
                if (isAdded && generation == requestGeneration) {
                    // The indicator hidden here is the one chosen by the list's size when the
                    // reply arrives, mirroring the check made before sending.
                    if (arrThings.size == 0)
                        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    else
                        requireView().findViewById<LinearLayout>(R.id.load_more).visibility =
                            View.GONE

                    isLoading = false

                    var data: JSONObject?
                    if (response != null) {
                        try {

                            val obj = JSONObject(response)

                            // A first-page response is cached only after it has parsed as JSON.
                            // loadTemporaryData reads it back under the same key.
                            if (page == 1) MyAppPreferences.getInstance(curr_context).saveInPreference(
                                "ParkResponse" + categryid + "_city_" + cityid,
                                response.toString()
                            )

                            data = obj.getJSONObject("data")

                            val object1 = data.getJSONArray("data")
                            totalCount = data.optInt("total")

                            val type = object : TypeToken<ArrayList<Things>>() {

                            }.type
                            val arrData: java.util.ArrayList<Things>? =
                                Gson().fromJson<ArrayList<Things>>(object1.toString(), type)


                            // Clearing on page 1 removes the cached items that loadTemporaryData
                            // added, so cached and fresh rows never appear together.
                            if (page == 1)
                                arrThings.clear()
                            if (arrData != null) {
                                arrThings.addAll(arrData)

                                adapterThingstToDo.notifyDataSetChanged()
                            }


                            if (arrThings.size > 0) {
                                requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                    View.VISIBLE
                                requireView().findViewById<CircularBookTextView>(R.id.tv_empty)
                                    .setText(getString(R.string.noDataAvailable))
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        })
        // No request was made, so hide the progress indicators right away.
        if (!isInternetOn) {
            isLoading = false
            // This undoes onLoadMore's increment so the next scroll retries the same page. For
            // example, page 3 falls back to 2, while page 1 is never lowered.
            if (page > 1) page -= 1
            if (arrThings.size == 0)
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            else
                requireView().findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        }
    }

    private fun setlistener() {


        requireView().findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_Filter -> showFilterPopUp()

            R.id.ivBack -> {

                curr_Activity.onBackPressed()
            }
        }
    }



    /**
     * The dialog adapter works directly on arrTagsCategories, whose isSelected flags are what
     * callThingsToDo reads. Closing the dialog without a button starts no refresh.
     */
    private fun showFilterPopUp() {
        val builderSingle = AlertDialog.Builder(curr_context)
        val inflater = layoutInflater
        val dialogTimeSlot = inflater.inflate(R.layout.dialog_tagscategories, null, false)
        val builder = dialogTimeSlot.findViewById<RecyclerView>(R.id.rvTagsCategories)
        val tvReset = dialogTimeSlot.findViewById<TextView>(R.id.btnClear)
        val btnSubmit = dialogTimeSlot.findViewById<TextView>(R.id.btnApply)
        val tagmanager = LinearLayoutManager(curr_Activity)
        builder.setLayoutManager(tagmanager)
        val adapterTagsCategories = AdapterTagsCategories(curr_Activity, arrTagsCategories)

        builder.setAdapter(adapterTagsCategories)

        builder.setOnScrollListener(
            object : EndlessRecyclerViewScrollListener(
                tagmanager
            ) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    // More tags are fetched only when more than 4 are loaded and no earlier reply
                    // has reported more == 0.
                    if (arrTagsCategories.size > 4 && isLoadMore) {
                        callMoreTagList(searchKey, adapterTagsCategories)
                    }
                }
            }
        )

        builderSingle.setView(dialogTimeSlot)
        val dialog = builderSingle.create()

        // Apply keeps the current selections and reloads from page 1 with them.
        btnSubmit.setOnClickListener {
            onRefresh()
            dialog.dismiss()
        }

        // Clear unselects every tag before refreshing, so the reload is sent with an empty tag
        // list.
        tvReset.setOnClickListener {
            for (i in arrTagsCategories) {
                i.isSelected = false
            }
            onRefresh()
            dialog.dismiss()
        }


        dialog.show()
    }


    /**
     * This is set to false once a tag reply reports more == 0. No code here sets it back to true.
     */
    internal var isLoadMore = true

    /**
     * Called once from onViewCreated with tagPage at 1. It replaces the tag list and notifies no
     * adapter, since the dialog builds its adapter from the list each time it opens.
     */
    private fun callTagList(searchKey: String) {

        val call = APIClient.getClientV2()
            .getTags(MyAppSession.getLocale(), searchKey, tagPage)
        APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {

            override fun onResponse(response: String?) {
                if (isAdded) {
                    var data: JSONObject?

                    if (response != null) {
                        try {
                            val obj = JSONObject(response)
                            data = obj.getJSONObject("data")

                            val accom = data.getJSONArray("data")


                            val type = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val arrData: java.util.ArrayList<TagsModel>? =
                                Gson().fromJson<ArrayList<TagsModel>>(accom.toString(), type)


                            if (arrData != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(arrData)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        })

    }

    private fun callMoreTagList(searchKey: String, adapterTagsCategories: AdapterTagsCategories?) {

        // tagPage is raised before the request and lowered on each failure path: no request made,
        // a null reply, or a parse error. For example, 2 becomes 3 for the call and returns to 2
        // on failure.
        tagPage += 1

        val call = APIClient.getClientV2()
            .getTags(MyAppSession.getLocale(), searchKey, tagPage)
        if (!APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {

            override fun onResponse(response: String?) {
                if (isAdded) {

                    var data: JSONObject?

                    if (response != null) {
                        try {
                            val obj = JSONObject(response)
                            data = obj.getJSONObject("data")
                            val accom = data.getJSONArray("data")
                            val more = data.optInt("more")
                            if (more == 0) {
                                isLoadMore = false
                            }

                            val type = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val arrData: java.util.ArrayList<TagsModel>? =
                                Gson().fromJson<ArrayList<TagsModel>>(accom.toString(), type)


                            if (arrData != null) {
                                arrTagsCategories.addAll(arrData)

                            }
                            // The dialog's adapter is notified even when the page held no items.
                            adapterTagsCategories?.notifyDataSetChanged()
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

    override fun onResume() {
        super.onResume()
        // The parent's search stays hidden while this fragment is resumed. onPause shows it again.
        cityContainer.hideSearch()

    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
