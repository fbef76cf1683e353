/*
 * Shows a paged list of mosques for one category and city inside a parent fragment that must
 * implement CityContainer. onViewCreated sets up the RecyclerView and adapter, reads the
 * arguments, requests page 1, shows the cached copy of an earlier page-1 response, and then starts
 * the tag fetch and the scroll listener. callMosquesAPI appends each page to arrMosques, a list
 * shared with AdapterMosques, and the fields page, totalCount and isLoading coordinate refreshing
 * with loading more. Tags ticked in the filter dialog are sent as ids with every request, and tag
 * pages are fetched separately using tagPage and isLoadMore.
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
import app.wm.chinatravel.adapters.AdapterMosques
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.Mosques
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class MosquesFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
    lateinit var cityContainer: CityContainer
    lateinit var curr_context :Context
    lateinit var curr_activity: Activity
    lateinit var curr_Fragment: Fragment
    lateinit var rootView: View
    lateinit var Header :String
    lateinit var manager: LinearLayoutManager
    // This list is the adapter's data. It is mutated in place and then followed by
    // notifyDataSetChanged, so it must not be replaced with a new list.
    internal var arrMosques = ArrayList<Mosques>()
    var categryid:Int = 0
    // Holds the server's "total" for the current query and is compared against arrMosques.size to
    // decide whether another page exists.
    private var totalCount = 0
    private var cityid = 0
    private var page = 1
    private var tagPage = 1
    var searchKey: String = ""

    lateinit var adapterMosques : AdapterMosques
    // Stays true while a mosque request is in flight so the scroll listener cannot start
    // overlapping page requests.
    internal var isLoading = false
    internal var selectedIds = ArrayList<String>()
    var arrTagsCategories = ArrayList<TagsModel>()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        rootView = inflater.inflate( R.layout.layout_commonlist, container, false)
        curr_Fragment = parentFragment!!
        curr_activity = activity!!
        curr_context =context!!
        // The cast throws if the parent fragment does not implement CityContainer, and
        // parentFragment!! throws if there is no parent.
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    private fun intentData() {
        val bundle = arguments
        val tittle = rootView.findViewById<CircularBoldTextView>(R.id.tvTittle)
        // categryid and cityid stay 0 unless a "header" argument is present, and Header is
        // assigned only in this branch.
        if (bundle != null && bundle.getString("header") != null) {
            Header = bundle.getString("header")!!
            categryid = bundle.getInt("categoryId")
            cityid = bundle.getInt("cityId")
            tittle.text = bundle.getString("header") + " " + bundle.getString("cityName")
        } else {
            tittle.text = curr_activity.getString(R.string.mosques)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters. getActionDone must run before onRefresh because onRefresh notifies
        // the lateinit adapter. intentData must run before both onRefresh and loadTemporaryData
        // because the request and the cache key use categryid and cityid. The first request goes
        // out before callTagList fills arrTagsCategories, so it carries no tag filter.
        getActionDone()
        intentData()
        onRefresh()
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()

    }

    private fun loadTemporaryData() {
        // The cache key joins the category and city ids, so categryid 3 and cityid 7 give
        // "MosqueResponse3_city_7", and each pair keeps its own last page-1 response.
        val response = MyAppPreferences.getInstance(curr_context).getFromPreference("MosqueResponse" + categryid + "_city_" + cityid)
        if (response != null) {
            try {
                val jsonObject = JSONObject(response)
                val jsonData = jsonObject.getJSONObject("data")
                val dataArray = jsonData.getJSONArray("data")
                totalCount = jsonData.optInt("total")
                val listType = object : TypeToken<ArrayList<Mosques>>() {

                }.type
                val arrMosquesResponse = Gson().fromJson<ArrayList<Mosques>>(dataArray.toString(), listType)
                if (arrMosquesResponse != null) {
                    // Cached rows fill the list while the network request runs. They are dropped
                    // when the page-1 response arrives, because requestPage == 1 clears arrMosques
                    // before the new rows are added.
                    arrMosques.addAll(arrMosquesResponse)
                    adapterMosques!!.notifyDataSetChanged()
                }
                if (arrMosquesResponse.size > 0) {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).setVisibility(View.GONE)
                } else {
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).setVisibility(View.VISIBLE)
                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).setText(getString(R.string.noDataAvailable))
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun setLoadMoreListener() {
        // The listener's own page argument is ignored; the fragment's page field is the one that
        // advances.
        view!!.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading) {
                    // For example, with totalCount 45 and 20 rows loaded, page goes from 1 to 2
                    // and the next page is requested. Once all 45 rows are loaded, nothing is
                    // requested. A totalCount of 0 also stops further loads.
                    if (arrMosques.size < totalCount) {
                        this@MosquesFragment.page++
                        callMosquesAPI()
                    }
                }
            }
        })
    }

    private fun setlistener() {
        view!!.findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
    }

    private fun getActionDone() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_context)
        view!!.findViewById<RecyclerView>(R.id.rv_common).setLayoutManager(manager)
        adapterMosques = AdapterMosques(curr_activity, arrMosques, this)
        view!!.findViewById<RecyclerView>(R.id.rv_common).setAdapter(adapterMosques)

    }

    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrMosques.clear()
        adapterMosques.notifyDataSetChanged()
        callMosquesAPI()

    }

    private fun callMosquesAPI() {
        val selectedTags = ArrayList<Int>()
        // Selected tag ids are read at call time from the same TagsModel objects that the filter
        // dialog's adapter shows.
        for (tagsModel in arrTagsCategories) {
            if (tagsModel.isSelected) {
                selectedTags.add(tagsModel.id)
            }
        }

        // An empty list means this is a first-page load, so the footer spinner is shown only when
        // appending to existing rows.
        if (arrMosques.size > 0)
        {
            view!!.findViewById<LinearLayout>(R.id.load_more).setVisibility(View.VISIBLE)
        }
        isLoading = true
        // Captures the page number for this request because page can change, through onRefresh or
        // another scroll, before the response arrives.
        val requestPage = page
        val call = APIClient.getClientV2().MosquesList(MyAppSession.getLocale(), categryid.toString(),cityid.toString(), selectedTags, page)
        if (!APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
                override fun onResponse(string: String?) {

                    // The callback can arrive after the view is destroyed or the fragment
                    // detached, so the UI is touched only while both still exist.
                    if (isAdded && view != null) {
                        // This check runs before the new rows are added, so an empty list means
                        // the refresh indicator is stopped and a non-empty list means the
                        // load-more footer is hidden.
                        if (arrMosques.size == 0) {
                            view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        } else {
                            view!!.findViewById<LinearLayout>(R.id.load_more).setVisibility(View.GONE)
                        }
                        isLoading = false
                        if (string != null) {

                            try {
                                val jsonObject = JSONObject(string)
                                // The raw first-page response is stored before any parsing, so it
                                // is saved even if reading "data" below throws.
                                if (requestPage == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("MosqueResponse" + categryid + "_city_" + cityid, string.toString())
                                val jsonData = jsonObject.getJSONObject("data")
                                val dataArray = jsonData.getJSONArray("data")
                                // optInt returns 0 when "total" is missing, which disables further
                                // load-more until the next refresh.
                                totalCount = jsonData.optInt("total")
                                val listType = object : TypeToken<ArrayList<Mosques>>() {

                                }.type
                                val arrMosquesResponse = Gson().fromJson<ArrayList<Mosques>>(dataArray.toString(), listType)
                                if (arrMosquesResponse != null) {
                                    if (requestPage == 1) arrMosques.clear()
                                    arrMosques.addAll(arrMosquesResponse)
                                    adapterMosques!!.notifyDataSetChanged()
                                }

                                // The empty view depends on the whole accumulated list, not only
                                // on this page, so a later empty page keeps the earlier rows
                                // visible.
                                if (arrMosques.size > 0) {
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).setVisibility(View.GONE)
                                } else {
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).setVisibility(View.VISIBLE)
                                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).setText(getString(R.string.noDataAvailable))
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                }
            }))
        {
            // When getResponse returns false, the request is treated as not made: loading is
            // cleared, the page increment from load-more is undone so the next scroll asks for the
            // same page, and whichever progress indicator applies is hidden.
            isLoading = false
            if (page > 1) page--
            if (arrMosques.size == 0) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                view!!.findViewById<LinearLayout>(R.id.load_more).setVisibility(View.GONE)
            }
        }
    }

    override fun onClick(v: View) {
        var id = v.id
        if(id==R.id.btn_Filter) {
            showFilterPopUp()
        }
        else if (id == R.id.ivBack) {
            curr_activity.onBackPressed()
        }
    }

    // The dialog's adapter receives arrTagsCategories itself, so the isSelected flags on those
    // objects are what callMosquesAPI sends. Apply reloads from page 1 with the current flags, and
    // Clear unsets every flag before reloading.
    private fun showFilterPopUp() {
        val alertdialog = AlertDialog.Builder(curr_context)
        val viewInflated: View = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rvTags: RecyclerView = viewInflated.findViewById(R.id.rvTagsCategories)
        val btnClear: TextView = viewInflated.findViewById(R.id.btnClear)
        val btnApply: TextView = viewInflated.findViewById(R.id.btnApply)
        val tagmanager: LinearLayoutManager = LinearLayoutManager(curr_activity)
        rvTags.setLayoutManager(tagmanager)
        val adapterTagsCategories = AdapterTagsCategories(curr_activity!!,
            arrTagsCategories)
        rvTags.setAdapter(adapterTagsCategories)
        rvTags.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Further tag pages are requested only when more than four tags are loaded and the
                // last tag response did not report "more" as 0.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey, adapterTagsCategories)
                }
            }
        })
        alertdialog.setView(viewInflated)
        val dialog = alertdialog.create()
        btnApply.setOnClickListener {
            onRefresh()
            dialog.dismiss()
        }
        btnClear.setOnClickListener {
            for (arrTagsCategory in arrTagsCategories) {
                arrTagsCategory.isSelected = false
            }
            onRefresh()
            dialog.dismiss()
        }
        dialog.show()

    }

    // Set to false once a tag page reports "more" as 0, which stops further tag-page requests from
    // the dialog's scroll listener.
    internal var isLoadMore = true
    // Replaces arrTagsCategories with the tag page at tagPage, which is 1 on first use. No adapter
    // is notified here, so a dialog opened later builds its adapter from the filled list.
    private fun callTagList(csv: String) {
        var tags = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(tags, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(string: String?) {
                if (isAdded) {
                    if (string != null) {
                        try {
                            val jsonObject = JSONObject(string)
                            val jsonData = jsonObject.getJSONObject("data")
                            val dataArray = jsonData.getJSONArray("data")
                            val listType = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val arrResponse = Gson().fromJson<ArrayList<TagsModel>>(dataArray.toString(), listType)
                            if (arrResponse != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(arrResponse)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    // Appends the next tag page to the shared list and refreshes the dialog's adapter.
    private fun callMoreTagList(csv: String, adapterTagsCategories: AdapterTagsCategories?) {
        // tagPage is advanced before the request, so each call asks for the page after the last
        // one loaded.
        tagPage++
        var tags = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        if (!APIClient.getResponse(tags, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(string: String?) {
                if (isAdded) {
                    if (string != null) {
                        try {
                            val jsonObject = JSONObject(string)
                            val jsonData = jsonObject.getJSONObject("data")
                            val dataArray = jsonData.getJSONArray("data")
                            // A "more" value of 0, or a missing one because optInt returns 0,
                            // marks the last tag page.
                            val status = jsonData.optInt("more")
                            if (status == 0) {
                                isLoadMore = false
                            }
                            val listType = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val arrResponse = Gson().fromJson<ArrayList<TagsModel>>(dataArray.toString(), listType)
                            if (arrResponse != null) {
                                arrTagsCategories.addAll(arrResponse)
                            }
                            adapterTagsCategories?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            // A parse failure rolls tagPage back so the next scroll retries the
                            // same page. A null body does the same, and so does a false return
                            // from getResponse.
                            tagPage--
                            e.printStackTrace()
                        }

                    } else tagPage--
                }
            }
        }))
            tagPage--
    }

    // The parent's search is hidden while this list is in the foreground and shown again when the
    // fragment pauses.
    override fun onResume() {
        super.onResume()
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
