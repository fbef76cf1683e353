/*
 * Shows a paged list of mosques for one category and city. The first page is loaded from a cached
 * copy, then from the server, with pull-to-refresh, endless scrolling and a tag filter dialog.
 * onCreate sets up the adapter and layout manager first, then reads the intent extras, shows any
 * cached page, requests page 1 and fetches the tags. The scroll listener, onRefresh and the
 * response callback share the fields page, totalCount, isLoading and requestId. Each list request
 * sends the ids of selected tags in arrTagsCategories, and the dialog's buttons restart the list
 * from page 1 through onRefresh.
 */
package app.wm.chinatravel.activities

import android.annotation.SuppressLint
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
import app.wm.chinatravel.adapters.AdapterMosques
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.Mosques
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

/**
 * Serves as its own click listener for the filter and back buttons and as the swipe layout's
 * refresh listener.
 */
class MosquesActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var adapterMosques: AdapterMosques
    lateinit var manager: LinearLayoutManager
    private val curr_activity: Activity = this
    /**
     * The adapter is built around this same list in getActionDone, so the list is changed in place
     * and then notifyDataSetChanged is called, never replaced.
     */
    internal var arrMosques = ArrayList<Mosques>()
    private var curr_context: Context = this
    /**
     * One-based number of the page being requested; the scroll listener increments it and failed
     * requests decrement it again.
     */
    private var page = 1
    /**
     * Set from data.total of the cache or the latest reply; it stays 0 until one arrives, so
     * scrolling loads nothing more before that.
     */
    private var totalCount = 0
    /**
     * Set while a list request is pending so that onLoadMore does not start a second one.
     */
    internal var isLoading = false
    lateinit var Header: String
    var city: City? = null
    private var cityid = 0
    var categryid = 0

    var arrTagsCategories = ArrayList<TagsModel>()
    internal var selectedIds = ArrayList<String>()
    /**
     * Cleared when a tag page reports more == 0, after which the dialog stops asking for tag
     * pages; nothing in this class sets it back.
     */
    internal var isLoadMore = true
    var searchKey = ""
    private var tagPage = 1
    /**
     * Generation counter bumped by onRefresh; every list request captures it, and its callback
     * drops the reply if the value has changed since.
     */
    private var requestId = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_commonlist)
        // Must run before loadTemporaryData and setLoadMoreListener, which use adapterMosques and
        // manager; those lateinit fields would throw if read before this call.
        getActionDone()
        // Runs before loadTemporaryData and callMosquesAPI because both the cache key and the
        // request use categryid and cityid.
        intentData()
        loadTemporaryData()
        callMosquesAPI()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()
    }

    private fun intentData(){
        val intent = intent
        // Without a header extra, categryid and cityid stay 0 and the title is left unchanged.
        if (intent.getStringExtra("header") != null) {
            Header = intent.getStringExtra("header")
            categryid = intent.getIntExtra("categoryId", 0)
            cityid = intent.getIntExtra("cityId", 0)
            city = intent.getSerializableExtra("city") as City
            tvTittle.setText(Header + " " + city?.cityName)
        }
    }

    private fun loadTemporaryData() {
         val preference = MyAppPreferences.getInstance(curr_context)
         // Key built from category and city; for example, categryid 3 and cityid 7 give
         // "MosqueResponse3_city_7", the same key callMosquesAPI writes page 1 to.
         val res = preference.getFromPreference("MosqueResponse" + categryid+"_city_"+cityid)

        if (res != null) {
            try {
                val json = JSONObject(res)
                val data = json.getJSONObject("data")
                val resArray = data.getJSONArray("data")

                // Taking the total from the cache lets scrolling request page 2 before the server
                // has answered.
                totalCount = data.optInt("total")
                val listType = object : TypeToken<ArrayList<Mosques>>() {

                }.type
                val list = Gson().fromJson<ArrayList<Mosques>>(resArray.toString(), listType)
                if (list != null) {
                    arrMosques.addAll(list)
                    adapterMosques!!.notifyDataSetChanged()
                }

                if (list.size > 0) {
                    ll_empty.visibility = View.GONE
                } else {
                    ll_empty.visibility = View.VISIBLE
                    tv_empty.text=getString(R.string.noDataAvailable)
                }

            } catch (e: Exception) {
                // Cached text that is not the expected JSON is only logged, and the list stays as
                // it was.
                e.printStackTrace()
            }
        }
    }

    private fun setLoadMoreListener() {
        // The listener's own page argument is ignored in favour of the activity's field. For
        // example, with totalCount 45, 20 rows and no request pending, page moves from 1 to 2.
        findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading && arrMosques.size < totalCount) {
                    this@MosquesActivity.page = this@MosquesActivity.page + 1
                    callMosquesAPI()
                }
            }
        })
    }

    private fun setlistener() {
        btn_Filter.setOnClickListener(this)
        ivBack.setOnClickListener(this)
    }

    private fun getActionDone() {
        refresh.setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_context)
        rv_common.layoutManager = manager
        adapterMosques = AdapterMosques(curr_activity, arrMosques, null)
        rv_common.adapter = adapterMosques

    }

    override fun onRefresh() {
        // Resets paging and clears rows, so the next reply takes the empty-list path and stops the
        // refresh spinner rather than hiding the footer.
        page = 1
        totalCount = 0
        // Any reply still pending for an earlier request is discarded by its callback after this
        // bump.
        requestId++
        load_more.visibility = View.GONE

        arrMosques.clear()
        adapterMosques!!.notifyDataSetChanged()
        callMosquesAPI()
    }

    private fun callMosquesAPI() {

        // Local list of tag ids taken from the isSelected flags of the models shared with the
        // filter dialog.
        val selectedIds = ArrayList<Int>()
        for (model in arrTagsCategories) {
            if (model.isSelected) {
                selectedIds.add(model.id)
            }
        }

        // The footer indicator appears whenever rows are already shown, cached ones included.
        // Otherwise the refresh spinner is relied on instead.
        if (arrMosques.size > 0) {
            load_more.visibility = View.VISIBLE
        }
        isLoading = true
        val currentRequest = requestId
        // Captured here because page may change before the reply arrives; requestPage decides the
        // cache write and whether rows are replaced.
        val requestPage = page

        val call = APIClient.getClientV2().MosquesList(
            MyAppSession.getLocale(), categryid.toString(),
                cityid.toString(), selectedIds, page
        )
        // getResponse returns a Boolean; when it is false, the block after this call undoes the
        // loading state as if the request had failed.
        val getResponseFromRetrofit = APIClient.getResponse(
            call, curr_activity, null, false,
            object : RetrofitResponse {
                override fun onResponse(res: String?) {
                    if (currentRequest != requestId) return
                    // Hides whichever indicator was chosen before the request: the spinner when no
                    // rows were shown, the footer otherwise.
                    if (arrMosques.size == 0) {
                        refresh.isRefreshing=false
                    } else {
                        load_more.visibility = View.GONE
                    }

                    isLoading = false
                    // A null reply on a later page rolls page back. For example, if page 3 fails,
                    // page returns to 2 and the next scroll asks for 3 again.
                    if (res == null && page > 1) page--
                    if (res != null) {
                        try {
                            val json = JSONObject(res)
                            // The raw response is stored under the same key that loadTemporaryData
                            // reads. Only page 1 is stored, so the cache holds the first page.
                            if (requestPage == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("MosqueResponse" + categryid+"_city_"+cityid, res)

                            val data = json.getJSONObject("data")
                            val resArray = data.getJSONArray("data")

                            totalCount = data.optInt("total")
                            val listType = object : TypeToken<ArrayList<Mosques>>() {

                            }.type
                            val list = Gson().fromJson<ArrayList<Mosques>>(resArray.toString(), listType)
                            if (list != null) {
                                // Page 1 replaces whatever rows are present, including cached ones
                                // from loadTemporaryData, instead of appending to them.
                                if (requestPage == 1) {
                                    arrMosques.clear()
                                }
                                arrMosques.addAll(list)
                                adapterMosques!!.notifyDataSetChanged()
                            }

                            // The empty view follows the size of this reply's page only.
                            if (list.size > 0) {
                                ll_empty.visibility = View.GONE
                            } else {
                                ll_empty.visibility = View.VISIBLE
                                tv_empty.text=getString(R.string.noDataAvailable)

                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            })

        // Same rollback as a null reply: clear the loading flag, step page back and hide the
        // active indicator.
        if (!getResponseFromRetrofit) {
            isLoading = false
            if (page > 1) {
                page = page - 1
            }
            if (arrMosques.size === 0) {
                refresh.isRefreshing=false
            } else {
                load_more.visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_Filter -> showFilterPopUp()
            R.id.ivBack -> curr_activity.onBackPressed()
        }
    }

    /**
     * Builds a new dialog on every click; its adapter is given arrTagsCategories itself, so
     * isSelected flags on those models are what the next callMosquesAPI sends.
     */
    private fun showFilterPopUp() {
        val dialog: AlertDialog
        val alertDialog: AlertDialog.Builder
        alertDialog = AlertDialog.Builder(curr_context)
        val layoutInflater = layoutInflater
        @SuppressLint("InflateParams") val dialogView = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rv_tags = dialogView.findViewById<RecyclerView>(R.id.rvTagsCategories)
        val tvClear = dialogView.findViewById<TextView>(R.id.btnClear)
        val tvRefresh = dialogView.findViewById<TextView>(R.id.btnApply)
        val tag_manager = LinearLayoutManager(curr_activity)
        rv_tags.layoutManager = tag_manager
        val adapterTagsCategories = AdapterTagsCategories(curr_activity, arrTagsCategories)
        rv_tags.adapter = adapterTagsCategories
        rv_tags.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tag_manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Further tag pages are fetched only when more than four tags are held and no page
                // has reported that none remain.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey, adapterTagsCategories)
                }
            }
        })

        alertDialog.setView(dialogView)
        dialog = alertDialog.create()

        // Apply restarts the list from page 1 with the current selections, then closes the dialog.
        tvRefresh.setOnClickListener {
            onRefresh()
            dialog.dismiss()
        }

        // Clear unselects every tag before refreshing, so the next request carries no tag ids.
        tvClear.setOnClickListener {
            for (model in arrTagsCategories) {
                model.isSelected = false
            }
            onRefresh()
            dialog.dismiss()
        }
        dialog.show()

    }

    /**
     * Replaces the tag list with page tagPage, which is 1 when called from onCreate. No adapter is
     * notified because the dialog builds its adapter from this list when it opens.
     */
    private  fun callTagList(searchString: String) {
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), searchString, tagPage)
        APIClient.getResponse(
                call, curr_activity, null, false,
                object : RetrofitResponse {
                    override fun onResponse(res: String?) {

                        if (res != null) {
                            try {
                                val json = JSONObject(res)
                                val data = json.getJSONObject("data")
                                val resArray = data.getJSONArray("data")
                                val listType = object : TypeToken<ArrayList<TagsModel>>() {
                                }.type
                                val list = Gson().fromJson<ArrayList<TagsModel>>(resArray.toString(), listType)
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


    private fun callMoreTagList(searchString: String, adapterTagsCategories: AdapterTagsCategories?) {
        // Advanced before the request is made, so each call asks for the page after the last one
        // requested.
        tagPage++
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), searchString, tagPage)
        APIClient.getResponse(
                call, curr_activity, null, false,
                object : RetrofitResponse {
                    override fun onResponse(res: String?) {

                        if (res != null) {
                            try {
                                val json = JSONObject(res)

                                val data = json.getJSONObject("data")
                                val resArray = data.getJSONArray("data")

                                // optInt gives 0 when "more" is missing, which also stops further
                                // tag loading.
                                val more = data.optInt("more")
                                if (more == 0) {
                                    isLoadMore = false
                                }


                                val listType = object : TypeToken<ArrayList<TagsModel>>() {

                                }.type
                                val list = Gson().fromJson<ArrayList<TagsModel>>(resArray.toString(), listType)
                                if (list != null) {
                                    arrTagsCategories.addAll(list)
                                }

                                // The dialog's adapter is notified here because this callback
                                // appends to the list that adapter shows; nothing is notified when
                                // null is passed.
                                adapterTagsCategories?.notifyDataSetChanged()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                })
    }


}
