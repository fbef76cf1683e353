/*
 * Shows a paged list of things to do for one category and city, taken from the intent, and filters
 * it by tags the user picks in a dialog. onRefresh resets paging and calls callThingsToDo, and
 * scrolling near the end asks for the next page; each response is parsed into arrThings and the
 * adapter redraws. The first page is cached in preferences, so loadTemporaryData can show it while
 * the live request is still running. The tag list is shared between the filter dialog and the
 * request builder, so a selection made in the dialog reaches the next request. requestGen marks
 * each refresh so that responses from an earlier refresh are dropped.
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
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.adapters.AdapterThingstToDo
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.modal.Things
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.layout_commonlist.*

import org.json.JSONObject

/**
 * isLoading, page and totalCount together decide whether another page may be requested; requestGen
 * goes up once per refresh.
 */
class ThingsToDoActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var adapterThingstToDo: AdapterThingstToDo
    lateinit var manager: LinearLayoutManager
    lateinit var Header: String
    var categryid: Int = 0
    var city: City? = null
    private var cityid: Int = 0
    internal var isLoading: Boolean = false
    private var totalCount: Int = 0
    var curr_activity: Activity = this
    var curr_context: Context = this
    internal var arrThings: ArrayList<Things> = ArrayList()
    private var page: Int = 1
    private var tagPage: Int = 1
    internal var selectedIds: ArrayList<String> = ArrayList()
    var searchKey: String = ""
    var arrTagsCategories: ArrayList<TagsModel> = ArrayList()
    internal var isLoadMore: Boolean = true
    private var requestGen: Int = 0

    /**
     * setActions has to run before onRefresh because it creates the lateinit adapter that
     * onRefresh notifies. intentData also has to run first so the request and the cache key use
     * the right category and city ids. loadTemporaryData runs after onRefresh has cleared the
     * list, so cached rows fill it until the first page replaces them.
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
     * Extras are read only when "header" is present; otherwise categryid and cityid stay 0 and the
     * title is left unchanged.
     */
    private fun intentData() {
        val mIntent = intent
        if (mIntent.getStringExtra("header") != null) {
            Header = mIntent.getStringExtra("header")
            categryid = mIntent.getIntExtra("categoryId", 0)
            cityid = mIntent.getIntExtra("cityId", 0)
            city = mIntent.getSerializableExtra("city") as City
            tvTittle.setText(Header + " " + city?.cityName)
        }
    }

    // Shows the last cached response for this category and city
    private fun loadTemporaryData() {
        // The key matches the one written in callThingsToDo; for category 3 and city 7 it is
        // "ParkResponse3_city_7".
        val mResponse = MyAppPreferences.getInstance(curr_context).getFromPreference("ParkResponse" + categryid + "_city_" + cityid)
        if (mResponse != null) {
            try {
                val jsonObject = JSONObject(mResponse).getJSONObject("data")
                val jsonArray = jsonObject.getJSONArray("data")
                // totalCount is set here so that endless scrolling can already compare the cached
                // rows against the total.
                totalCount = jsonObject.optInt("total")
                val mInnerObject = object : TypeToken<ArrayList<Things>>() {}.type
                val mArray: ArrayList<Things>? = Gson().fromJson<ArrayList<Things>>(jsonArray.toString(), mInnerObject)
                if (mArray != null) {
                    arrThings.addAll(mArray)
                    adapterThingstToDo.notifyDataSetChanged()
                }
                if (arrThings.size > 0) {
                    ll_empty.visibility = View.GONE
                } else {
                    ll_empty.visibility = View.VISIBLE
                    tv_empty.text = getString(R.string.noDataAvailable)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }

    private fun setLoadMoreListener() {
        // With totalCount 25 and 20 rows loaded, page goes from 2 to 3 and one request is made. At
        // 25 rows, or while a request is running, nothing happens.
        rv_common.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading && arrThings.size < totalCount) {
                    page += 1
                    callThingsToDo()
                }
            }
        })
    }

    private fun setActions() {
        refresh.setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_activity)
        rv_common.layoutManager = manager
        // The adapter holds the same arrThings list, so every change to the list needs
        // notifyDataSetChanged to be shown.
        adapterThingstToDo = AdapterThingstToDo(curr_activity, arrThings, null)
        rv_common.adapter = adapterThingstToDo
    }

    /**
     * Bumping requestGen makes any response still in flight from the old paging ignore itself. The
     * list is emptied first, which callThingsToDo and its callback use to tell a refresh from a
     * load-more.
     */
    override fun onRefresh() {
        page = 1
        requestGen += 1
        totalCount = 0
        arrThings.clear()
        adapterThingstToDo.notifyDataSetChanged()
        load_more.visibility = View.GONE
        callThingsToDo()
    }

    private fun callThingsToDo() {
        // Only the ids of tags marked selected in the dialog are sent, as a list of Int; this
        // local list is separate from the selectedIds field.
        val selectedIds = ArrayList<Int>()
        for (mModel in arrTagsCategories) {
            if (mModel.isSelected) {
                selectedIds.add(mModel.id)
            }
        }
        // A non-empty list means this call appends a page, so the footer spinner is shown instead
        // of the pull-to-refresh indicator.
        if (arrThings.size > 0) {
            load_more.visibility = View.VISIBLE
        }
        isLoading = true
        // The generation is captured at request time and compared in the callback.
        val gen = requestGen
        val call = APIClient.getClientV2().ThemePark(MyAppSession.getLocale(), categryid.toString(), cityid.toString(), selectedIds, page)
        val res = APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // Example: page 2 is requested at generation 3, then the user refreshes to
                // generation 4. When the page 2 reply arrives it is discarded instead of being
                // appended to the new list.
                if (gen != requestGen) {
                    return
                }
                if (arrThings.size == 0) {
                    refresh.isRefreshing = false
                } else {
                    load_more.visibility = View.GONE
                }
                isLoading = false
                // A failed load-more steps page back, so the next scroll asks for the same page
                // again.
                if (response == null && page > 1) page -= 1
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        // Only page 1 is saved, so the cache always holds the first page.
                        if (page == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("ParkResponse" + categryid + "_city_" + cityid, response.toString())
                        val jsonObjectData = jsonObject.getJSONObject("data")
                        val jsonArray = jsonObjectData.getJSONArray("data")
                        totalCount = jsonObjectData.optInt("total")
                        val mInnerObject = object : TypeToken<ArrayList<Things>>() {}.type
                        val mArray: ArrayList<Things>? = Gson().fromJson<ArrayList<Things>>(jsonArray.toString(), mInnerObject)
                        if (mArray != null) {
                            // Clearing on page 1 drops any cached rows that loadTemporaryData
                            // added, so they are not shown twice.
                            if (page == 1) arrThings.clear()
                            arrThings.addAll(mArray)
                            adapterThingstToDo.notifyDataSetChanged()
                        }
                        if (arrThings.size > 0) {
                            ll_empty.visibility = View.GONE
                        } else {
                            ll_empty.visibility = View.VISIBLE
                            tv_empty.text = getString(R.string.noDataAvailable)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }
        })
        // A false result from getResponse is handled like a failed reply: the loading flag is
        // released, page is rolled back and whichever spinner was shown is hidden.
        if (!res) {
            isLoading = false
            if (page > 1) {
                page -= 1
            }
            if (arrThings.size == 0) {
                refresh.isRefreshing = false
            } else {
                load_more.visibility = View.GONE
            }
        }
    }

    private fun setlistener() {
        btn_Filter.setOnClickListener(this)
        ivBack.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_Filter -> showFilterPopUp()
            R.id.ivBack -> onBackPressed()
        }
    }

    /**
     * The dialog adapter is built over the shared arrTagsCategories, so ticking a tag changes the
     * same TagsModel objects that callThingsToDo reads.
     */
    private fun showFilterPopUp() {
        val builder = AlertDialog.Builder(curr_context)
        val view = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rv_tagscategories = view.findViewById<View>(R.id.rvTagsCategories) as RecyclerView
        val tv_Clear = view.findViewById<View>(R.id.btnClear) as TextView
        val tv_apply = view.findViewById<View>(R.id.btnApply) as TextView
        val tagmanager = LinearLayoutManager(curr_activity)
        rv_tagscategories.layoutManager = tagmanager

        val adapterTagsCategories = AdapterTagsCategories(curr_activity, arrTagsCategories)
        rv_tagscategories.adapter = adapterTagsCategories
        rv_tagscategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // Extra tag pages are fetched only when more than four tags are already listed and
                // the last reply did not report that the tags were exhausted.
                if (arrTagsCategories.size > 4) {
                    if (isLoadMore) {
                        callMoreTagList(searchKey, adapterTagsCategories)
                    }
                }

            }
        })
        builder.setView(view)
        val dialog = builder.create()
        // Apply restarts the list from page 1 with the current selection.
        tv_apply.setOnClickListener {
            onRefresh()
            dialog.dismiss()
        }
        // Clear unselects every tag before refreshing, so the request is sent without any tag ids.
        tv_Clear.setOnClickListener {
            for (mObect in arrTagsCategories) {
                mObect.isSelected = false
            }
            onRefresh()
            dialog.dismiss()
        }
        dialog.show()

    }

    /**
     * Loads the current tagPage, which is 1 at startup, and replaces the whole tag list. No
     * adapter is notified, because the dialog builds its adapter from the list each time it opens.
     */
    private fun callTagList(csv: String) {
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val jsonObjectData = jsonObject.getJSONObject("data")
                        val jsonArray = jsonObjectData.getJSONArray("data")
                        val mInnerObject = object : TypeToken<ArrayList<TagsModel>>() {}.type
                        val mArray: ArrayList<TagsModel>? = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), mInnerObject)
                        if (mArray != null) {
                            arrTagsCategories.clear()
                            arrTagsCategories.addAll(mArray)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * tagPage is advanced before the request is sent, and the new tags are appended to the
     * existing list.
     */
    fun callMoreTagList(csv: String, adapterTagsCategories: AdapterTagsCategories?) {
        tagPage += 1
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val jsonObjectData = jsonObject.getJSONObject("data")
                        val jsonArray = jsonObjectData.getJSONArray("data")
                        // A "more" value of 0, or a missing one, since optInt then returns 0,
                        // stops further tag paging for the rest of the activity.
                        if (jsonObjectData.optInt("more") == 0) {
                            isLoadMore = false
                        }
                        val mInnerObject = object : TypeToken<ArrayList<TagsModel>>() {}.type
                        val mArray: ArrayList<TagsModel>? = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), mInnerObject)
                        if (mArray != null) {
                            arrTagsCategories.addAll(mArray)
                        }
                        adapterTagsCategories?.notifyDataSetChanged()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Only delegates to the superclass; no list or paging state is saved or reloaded here.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Like onResume, this adds nothing beyond the superclass call.
     */
    override fun onPause() {
        super.onPause()
    }
}
