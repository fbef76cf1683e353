/*
 * Shows a two-column grid of restaurants for one category and city, loaded page by page from the
 * server and filtered by tags the user picks in a dialog. onCreate sets up the grid and adapter
 * first, then reads the intent extras, starts a page-1 request and fills the list from the cached
 * page-1 JSON while that request runs. callRestaurant makes every restaurant request: refresh
 * resets to page 1, scrolling moves to the next page, and the filter dialog refreshes with the
 * selected tags. A request counter lets only the newest response change the shared list, loading
 * flag and page.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterRestaurant
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.Restaurant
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

class RestaurantActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Backing list that AdapterRestaurant shows directly, so every change here is followed by
     * notifyDataSetChanged.
     */
    internal var arrRestaurant = arrayListOf<Restaurant>()
    lateinit var adapterRestaurant : AdapterRestaurant
    lateinit var Header : String
    var categryid : Int = 0
    private var cityid : Int = 0
    var city : City? = null

  /** Pagination Parameters **/
    private var page = 1
    /**
     * Page of tags to request next; only callMoreTagList raises it and nothing resets it.
     */
    var tagPage = 1
    /**
     * Server's "total" for the current query; scroll paging stops once the list holds this many
     * items, and it is 0 after a refresh until a response arrives.
     */
    private var totalCount = 0
    /**
     * True while a restaurant request is out, so scrolling cannot start a second page request at
     * the same time.
     */
    internal var isLoading = false
    /**
     * Raised once per restaurant request; e.g. page 3 goes out as id 3, a refresh then sends id 4,
     * and the late page-3 response sees 3 != 4 and is dropped.
     */
    private var requestId = 0

    /**
     * Built in getActionDone as a two-column GridLayoutManager and reused by the endless scroll
     * listener.
     */
    lateinit var manager : LinearLayoutManager
    internal var selectedIds = arrayListOf<String>()


    private var curr_activity : Activity = this
    private var curr_context : Context = this
    var searchKey = ""
    /**
     * Tags shared with the filter dialog's adapter; the isSelected flag on each model is the
     * filter state that callRestaurant reads.
     */
    var arrTagsCategories = arrayListOf<TagsModel>()
    /**
     * Cleared when a tag page reports "more" as 0, which stops further tag paging in the dialog.
     */
    internal var isLoadMore = true



    /**
     * getActionDone must run first because onRefresh and loadTemporaryData use the lateinit
     * adapter and manager, and intentData must run before onRefresh so the request carries the
     * real category and city ids. The cache is loaded after the request is sent, so it fills the
     * empty grid until the page-1 response replaces it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.layout_commonlist)

        getActionDone()
        intentData()
        onRefresh()
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener()
    }

    /**
     * Only when a "header" extra is present; otherwise the ids stay 0 and the title is left as the
     * layout has it.
     */
    private fun intentData() {
        if (intent.getStringExtra("header") != null) {
            Header = intent.getStringExtra("header")
            categryid = intent.getIntExtra("categoryId", 0)
            cityid = intent.getIntExtra("cityId", 0)
            city = intent.getSerializableExtra("city") as City
            tvTittle.text =  "$Header ${city?.cityName}"

        }
    }

    /**
     * The key joins category and city, e.g. category 5 and city 12 give
     * "RestaurantResponse5_city_12", the same key a page-1 response is saved under. Malformed
     * cached JSON is caught and printed, leaving the list as it was.
     */
    private fun loadTemporaryData() {
        // load cached data
        val restaurantResponse = MyAppPreferences.getInstance(curr_context).getFromPreference("RestaurantResponse"+categryid + "_city_"+cityid )
        if(restaurantResponse != null){
            try {
                val data = JSONObject(restaurantResponse).getJSONObject("data")
                val jsonArray = data.getJSONArray("data")
                totalCount = data.optInt("total")


                val typetoken = object : TypeToken<ArrayList<Restaurant>>() {

                }.type

                val arrayList = Gson().fromJson<ArrayList<Restaurant>>(jsonArray.toString(), typetoken)

                arrayList?.let {
                    arrRestaurant.addAll(it)
                    adapterRestaurant.notifyDataSetChanged()
                }


                if (arrRestaurant.size > 0) {
                    ll_empty.visibility = View.GONE
                } else {
                    ll_empty.visibility = View.VISIBLE
                    tv_empty.text = getString(R.string.noDataAvailable)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Loads the next page only when nothing is in flight and fewer items are shown than the total;
     * e.g. 20 of 45 loaded moves page 1 to 2.
     */
    private fun setLoadMoreListener() {
        rv_common.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {

            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading && arrRestaurant.size < totalCount) {
                    page = page +1
                    callRestaurant()
                }
            }
        })
    }

    /**
     * Also used by the filter dialog's buttons, so a changed tag selection always starts again
     * from an empty page 1.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        load_more.visibility = View.GONE
        arrRestaurant.clear()
        adapterRestaurant.notifyDataSetChanged()
        callRestaurant()
    }

    /**
     * Collects the ids of the selected tags and sends them with locale, category, city and page.
     */
    private fun callRestaurant() {
        // ids of the selected tags
        var arrayListOf = ArrayList<Int>()
        for (tagsModel in arrTagsCategories){
            if (tagsModel.isSelected){
                arrayListOf.add(tagsModel.id)
            }
        }

        // The bottom loader shows only when appending; on an empty list the swipe-refresh spinner
        // is the indicator.
        if (arrRestaurant.size > 0) {  // show bottom loader
            load_more.visibility = View.VISIBLE
        }
        isLoading = true
        // This request's number is captured so its callback can tell whether a newer request
        // replaced it.
        val currentRequest = ++requestId

        val call = APIClient.getClientV2().Restaurant( MyAppSession.getLocale(), categryid.toString() , cityid.toString(), arrayListOf, page)
        // When getResponse returns false, the else branch rolls back the loading flag, the page
        // and the indicators.
        if (APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // A stale response is ignored entirely, including the loading flag, which
                        // the newer request will reset.
                        if (currentRequest != requestId) return
                        if (arrRestaurant.size == 0) {
                            refresh.isRefreshing = false;
                        } else {
                            load_more.visibility = View.GONE
                        }

                        isLoading = false;
                        // A null response on a later page steps the page back, so the next scroll
                        // asks for the same page again.
                        if (response == null && page > 1) page--
                        response?.let {
                            try {
                                // Only the page-1 raw response is cached, under the key
                                // loadTemporaryData reads.
                                val jsonObject = JSONObject(it);
                                // save Temporary data
                                if (page == 1) MyAppPreferences.getInstance(curr_context).saveInPreference("RestaurantResponse"+categryid + "_city_" + cityid, response.toString())
                                val data = jsonObject.getJSONObject("data")
                                val jsonArray = data.getJSONArray("data")
                                totalCount = data.optInt("total")
                                val typetoken = object : TypeToken<ArrayList<Restaurant>>() {

                                }.type

                                val arrayList = Gson().fromJson<ArrayList<Restaurant>>(jsonArray.toString(), typetoken)

                                arrayList?.let {
                                    // Page 1 replaces whatever is shown, cached items included,
                                    // and later pages append.
                                    if (page == 1) arrRestaurant.clear()
                                    arrRestaurant.addAll(it)
                                    adapterRestaurant.notifyDataSetChanged()
                                }

                                if (arrRestaurant.size > 0) {
                                    ll_empty.visibility = View.GONE
                                } else {
                                    ll_empty.visibility = View.VISIBLE
                                    tv_empty.text =  getString(R.string.noDataAvailable)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace();
                            }

                        }
                    }


                })) {
        } else {

            // Undoes the page increment from onLoadMore so the failed page can be asked for again.
            isLoading = false
            if (page > 1) page--
            if (arrRestaurant.size == 0) {
                refresh.isRefreshing = false;
            } else {
                load_more.visibility = View.GONE
            }
        }


    }

    private fun setlistener() {
        btn_Filter.setOnClickListener(this)
        ivBack.setOnClickListener(this)


    }

    /**
     * The adapter wraps arrRestaurant itself, so changing that list and notifying is enough to
     * update the grid.
     */
    private fun getActionDone() {
        refresh.setOnRefreshListener(this)


        manager = GridLayoutManager(curr_activity, 2)
        rv_common.setLayoutManager(manager)

        adapterRestaurant = AdapterRestaurant(curr_activity, arrRestaurant, null)
        rv_common.adapter = adapterRestaurant
    }


    override fun onClick(v: View) {
        when (v.id) {

            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.btn_Filter -> {
                showFilterPopUp()
            }

        }

    }



    /**
     * Builds a new dialog and adapter on each open over the shared tag list, so selections stay on
     * the tag models after the dialog closes.
     */
    private fun showFilterPopUp() {
        val builder = AlertDialog.Builder(curr_context)
        val view = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rv_tags: RecyclerView = view.findViewById(R.id.rvTagsCategories)
        val clearall: TextView = view.findViewById(R.id.btnClear)
        val btnViewResults: TextView = view.findViewById(R.id.btnApply)


        val manager = LinearLayoutManager(curr_activity)
        rv_tags.layoutManager = manager
        val adapterTagsCategories = AdapterTagsCategories(curr_activity, arrTagsCategories)
        rv_tags.adapter = adapterTagsCategories

        // setloadmore listener
        rv_tags.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {

            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Tag paging runs only once more than 4 tags are listed and the server has not
                // reported that no more remain.
                if (arrTagsCategories.size > 4 && isLoadMore) {
                    callMoreTagList(searchKey,adapterTagsCategories)
                }
            }
        })
        builder.setView(view)
        val dialog = builder.create()

        // If click to onApplyFilter
        btnViewResults.setOnClickListener {

            onRefresh()
            dialog.dismiss()
        }

        // If click to clearAll button
        clearall.setOnClickListener(View.OnClickListener {
            // Every tag is deselected before the refresh, so the next request sends an empty tag
            // id list.
            for (tagsModel in arrTagsCategories){
                tagsModel.isSelected = false
            }

            onRefresh()
            dialog.dismiss()
        })

        dialog.show()
    }

    /**
     * Fetches the current tag page (1 at startup) and replaces the tag list; no adapter is
     * notified because the dialog reads the list when it is built.
     */
    private fun callTagList(csv : String) {

        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        response?.let {
                            try {
                                val jsonObject = JSONObject(it);
                                val data = jsonObject.getJSONObject("data")
                                val jsonArray = data.getJSONArray("data")
                                val arrtags = object : TypeToken<ArrayList<TagsModel>?>() {

                                }.type

                                val arraytagcategories = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), arrtags)

                                arraytagcategories?.let {
                                    arrTagsCategories.clear()
                                    arrTagsCategories.addAll(it)
                                }


                            } catch (e: Exception) {
                                e.printStackTrace();
                            }

                        }
                    }


                })
    }

    /**
     * tagPage is raised before the call, and the results are appended and shown through the dialog
     * adapter passed in.
     */
    private fun callMoreTagList(csv : String,adapterTagsCategories: AdapterTagsCategories?) {
        tagPage++
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), csv, tagPage)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        response?.let {
                            try {
                                val jsonObject = JSONObject(it);
                                val data = jsonObject.getJSONObject("data")
                                val jsonArray = data.getJSONArray("data")

                                // A "more" value of 0 marks the last tag page, and this page's
                                // tags are still appended below.
                                if (data.optInt("more") == 0) {
                                    isLoadMore = false
                                }
                                val arrtags = object : TypeToken<ArrayList<TagsModel>?>() {

                                }.type

                                val arraytagcategories = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), arrtags)

                                arraytagcategories?.let {
                                    arrTagsCategories.addAll(it)
                                }

                                adapterTagsCategories?.notifyDataSetChanged()

                            } catch (e: Exception) {
                                e.printStackTrace();
                            }

                        }
                    }


                })

    }

}
