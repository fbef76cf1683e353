/*
 * Shows a paged list of Tours for one category and city inside a parent fragment that implements
 * CityContainer, with a dialog for filtering by tags. onViewCreated wires the list, reads the
 * arguments, starts a first-page request through onRefresh, shows the cached first-page response,
 * then loads tags and attaches the paging scroll listener. arrShopping, page, totalCount,
 * isLoading and loadSerial are shared by the refresh, scroll and response paths, and only the
 * newest request's response may change the list. The tags selected in arrTagsCategories become the
 * tag filter of every list request, and applying or clearing the dialog restarts from page one.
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
import app.wm.chinatravel.adapters.AdapterShopping
import app.wm.chinatravel.adapters.AdapterTagsCategories
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import org.json.JSONObject

class ShoppingFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var rootView: View
    lateinit var curr_Activity: Activity
    lateinit var curr_context: Context
    lateinit var curr_Fragment: Fragment
    /**
     * The parent fragment cast in onCreateView, so a parent that is not a CityContainer makes that
     * cast throw.
     */
    lateinit var cityContainer: CityContainer

    /**
     * Set only when the arguments carry "header", so reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var Header:String
    lateinit var adapterShopping: AdapterShopping
    lateinit var manager: LinearLayoutManager
    var adapterTagsCategories: AdapterTagsCategories? = null;

    /**
     * categryid and cityid stay 0 unless the arguments supply them; together they key both the
     * cache entry and the list request.
     */
    var categryid: Int=0
    private var cityid: Int = 0
    /**
     * The same instance is handed to AdapterShopping, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    internal lateinit var arrShopping: ArrayList<Tours>
    internal lateinit var selectedIds: ArrayList<String>
    /**
     * True from the start of a list request until its response or its synchronous failure; while
     * it is true, scroll-triggered loads are blocked.
     */
    internal var isLoading:Boolean=false
    /**
     * One-based page of the latest list request; onRefresh resets it, the scroll listener raises
     * it and a failed start rolls it back.
     */
    private var page: Int = 1
    /**
     * The server's "total"; paging stops once arrShopping holds that many rows, and it is 0 after
     * a refresh until a response arrives.
     */
    private var totalCount: Int = 0;
    /**
     * Raised for each list request; a response is applied only if its serial still matches.
     * Example: a page-2 request gets serial 3, a refresh then gets 4, and the late serial-3
     * response is ignored.
     */
    private var loadSerial: Int = 0

    /**
     * Shared with every filter dialog's adapter; the isSelected flags are read at each list
     * request.
     */
    var arrTagsCategories = ArrayList<TagsModel>()
    var searchKey: String = ""
    /**
     * Cleared when a tag page reports "more" as 0, which stops further tag paging.
     */
    internal var isLoadMore: Boolean = true
    private var tagPage: Int = 1

    /**
     * The lists exist from construction, so the adapter and loadTemporaryData can use them before
     * any response.
     */
    init {
        arrShopping= ArrayList<Tours>()
        selectedIds= ArrayList<String>()
    }
    /**
     * Each !! throws if the fragment is not nested in a parent or is not attached when the view is
     * created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater!!.inflate(R.layout.layout_commonlist, container, false)
        curr_Fragment = parentFragment!!;
        curr_context = context!!
        curr_Activity = activity!!
        cityContainer=curr_Fragment as CityContainer;
        return rootView;
    }

    /**
     * "header", categoryId and cityId are read only when "header" is present, and the title then
     * becomes header, a space and cityName. Otherwise the title is the shopping string and both
     * ids stay 0.
     */
    private fun intentData() {
        val arg = getArguments()
        rootView.findViewById<CircularBoldTextView>(R.id.tvTittle).
            setText(if (arg!=null && arg.getString("header")!=null) {
                Header = arg!!.getString("header")!!;
                categryid = arg!!.getInt("categoryId");
                cityid=arg!!.getInt("cityId")
                arg!!.getString("header")+" "+arg!!.getString("cityName")
            }else{
                curr_Activity.getString(R.string.shopping)
            } )


    }

    /**
     * Order matters: getActionDone creates manager and adapterShopping, which the later steps use,
     * and intentData sets the ids before onRefresh and the cache key use them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getActionDone()
        intentData()
        onRefresh()
        loadTemporaryData()
        setlistener()
        callTagList(searchKey)
        setLoadMoreListener();
    }

    // Shows the last cached shopping list until the fresh one arrives
    private fun loadTemporaryData() {
        // The key matches the one written for page-1 responses. Example: categryid 5 and cityid 2
        // give "ShoppingResponse5_city_2".
        val cachedResponse = MyAppPreferences.getInstance(curr_context).getFromPreference("ShoppingResponse"+categryid+"_city_"+cityid)
        if (cachedResponse != null) {
            try {
                val `object` = JSONObject(cachedResponse)
                var array = `object`.getJSONObject("data").getJSONArray("data")
                // optInt gives 0 when "total" is missing, and with 0 the scroll listener loads no
                // more pages.
                totalCount = `object`.getJSONObject("data").optInt("total")
                val type = object : TypeToken<ArrayList<Tours>>() {

                }.type
                // This local shadows the field; this.arrShopping is the displayed list.
                val arrShopping: ArrayList<Tours>? = Gson().fromJson(
                    array.toString(),
                    type
                )
                if (arrShopping!=null){
                    this.arrShopping.addAll(arrShopping!!)
                    adapterShopping.notifyDataSetChanged()
                }
                // If Gson returned null, the !! throws, the catch below swallows it and the empty
                // view is left as it was.
                if(arrShopping!!.size >0){
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                }
                else{
                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                }

            } catch (e: Exception) {
                e.printStackTrace()

            }


        }
    }
    private fun setLoadMoreListener(){
        // The listener's own page argument is ignored and the fragment's page drives requests.
        // Example: 20 rows of a total of 45 request page 2, and at 45 rows nothing more loads.
        view!!.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading && arrShopping.size < totalCount) {
                    this@ShoppingFragment.page++
                    callShoppingListingAPI()
                }
            }
        });
    }
    private fun getActionDone() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        manager = LinearLayoutManager(curr_Activity);
        view!!.findViewById<RecyclerView>(R.id.rv_common).setLayoutManager(manager);
        // The adapter receives the shared arrShopping and this fragment.
        adapterShopping = AdapterShopping(curr_Activity, arrShopping, this)
        view!!.findViewById<RecyclerView>(R.id.rv_common).setAdapter(adapterShopping);
    }

    /**
     * Also run by the swipe gesture and both dialog buttons. The rows are cleared before the
     * request, so the response handling below treats the load as a first load and the cached rows
     * added afterwards are replaced when page 1 arrives.
     */
    override fun onRefresh() {
        this.page = 1;
        this.totalCount=0
        this.arrShopping.clear()
        this.adapterShopping.notifyDataSetChanged()
        view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        this.callShoppingListingAPI()
    }

    private fun callShoppingListingAPI() {

        // The ids of the currently selected tags, sent as the filter.
        val tags= ArrayList<Int>()

        for (tagsModel in arrTagsCategories){
            if (tagsModel.isSelected) tags.add(tagsModel.id)
        }

        // The load_more footer appears only when appending to existing rows.
        if(arrShopping.size>0)
            view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE;
        isLoading=true
        // page is captured because the scroll listener or a refresh can change it before the
        // response arrives.
        val requestPage = page
        val serial = ++loadSerial
        val call = APIClient.getClientV2().TourList(MyAppSession.getLocale(),categryid.toString(),cityid.toString(),tags,page)

        // A false return from getResponse runs the block below, which undoes the state set when
        // the request started, because no response will follow.
        if (!APIClient.getResponse(call, curr_Activity, this, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // Responses arriving after the fragment is detached, or after a newer request
                    // started, are dropped.
                    if (this@ShoppingFragment.isAdded && serial == loadSerial) {
                        // The indicator to clear depends on whether rows existed, mirroring how
                        // the request was shown as started.
                        if (arrShopping.size == 0)
                            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        else
                            rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE;

                        isLoading=false
                        if (response != null) {
                            try {
                                var `object` = JSONObject(response)

                                // A first-page response is cached as soon as it parses as a JSON
                                // object, before its "data" shape is checked.
                                if (requestPage == 1)
                                    MyAppPreferences.getInstance(curr_context).saveInPreference("ShoppingResponse"+categryid+"_city_"+cityid, response.toString())
                                // A body without a "data" object holding a "data" array throws
                                // here, so the rows are left as they were, although a page-1 body
                                // has already been cached.
                                var array = `object`.getJSONObject("data").getJSONArray("data")
                                // A missing "total" becomes 0, and paging then stops.
                                totalCount = `object`.getJSONObject("data").optInt("total")
                                val type = object : TypeToken<ArrayList<Tours>>() {

                                }.type
                                var arrShopping: ArrayList<Tours>? = Gson().fromJson(
                                    array.toString(),
                                    type
                                )
                                if (arrShopping!=null){
                                    // A first page replaces the rows; later pages are appended
                                    // to extend the list.
                                    if (requestPage == 1)
                                        this@ShoppingFragment.arrShopping.clear()
                                    this@ShoppingFragment.arrShopping.addAll(arrShopping!!)
                                    this@ShoppingFragment.adapterShopping.notifyDataSetChanged()
                                }
                                // This checks only the page just received, so an empty later page
                                // also shows the empty view.
                                if(arrShopping!!.size >0){
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                                }
                                else{
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noDataAvailable)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()

                            }
                        }
                    }
                }
            }

            )) {
            // The start failed: clear the indicator and loading flag, and step page back so the
            // next scroll retries the same page; page 1 is never stepped below 1.
            if (arrShopping.size == 0)
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            else
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            isLoading=false
            if (page > 1) page--
        }
    }


    private fun setlistener() {
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.btn_Filter -> showFilterPopUp()
            // Back is forwarded to the activity.
            R.id.ivBack ->curr_Activity.onBackPressed()
        }
    }

    /**
     * A new adapter is built over the shared arrTagsCategories, so selections made in the dialog
     * persist across openings and feed the next list request. More tag pages are fetched only once
     * more than 4 tags are shown and while isLoadMore holds.
     */
    private fun showFilterPopUp() {
        val builder = AlertDialog.Builder(curr_context)
        val dview = layoutInflater.inflate(R.layout.dialog_tagscategories, null, false)
        val rv_tagsCategories = dview.findViewById<RecyclerView>(R.id.rvTagsCategories)
        val tvClear = dview.findViewById<TextView>(R.id.btnClear)
        val tvDone = dview.findViewById<TextView>(R.id.btnApply)

        var tagmanager = LinearLayoutManager(curr_Activity);
        rv_tagsCategories.setLayoutManager(tagmanager);
        var adapterTagsCategories = AdapterTagsCategories(curr_Activity, arrTagsCategories)
        rv_tagsCategories.setAdapter(adapterTagsCategories);
        rv_tagsCategories.setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (arrTagsCategories.size > 4 && isLoadMore) callMoreTagList(searchKey, adapterTagsCategories)

            }
        });

        builder.setView(dview)
        val alertd_ailog = builder.create()
        // Apply reloads from page one with the current selections.
        tvDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@ShoppingFragment.onRefresh()
                alertd_ailog.dismiss()
            }
        }
        )
        // Clear deselects every tag, then reloads from page one unfiltered.
        tvClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                for (tagsModel in arrTagsCategories){
                    tagsModel.isSelected = false
                }
                this@ShoppingFragment.onRefresh()
                alertd_ailog.dismiss()
            }
        }
        )
        alertd_ailog.show();
    }

    /**
     * Fetches the tag page at the current tagPage and replaces the shared list's contents; no
     * adapter is notified here, since the dialog adapter is built from the list when it opens.
     */
    private fun callTagList(csv: String) {
        val tagsCall = APIClient.getClientV2().getTags(MyAppSession.getLocale(),csv,tagPage)
        APIClient.getResponse(tagsCall, curr_Activity,
            this@ShoppingFragment, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (isAdded && response != null) {
                        try {
                            var `object` = JSONObject(response)

                            var array = `object`.getJSONObject("data").getJSONArray("data")
                            val type = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            var tagList = Gson().fromJson<ArrayList<TagsModel>>(
                                array.toString(),
                                type
                            )
                            if (tagList != null) {
                                arrTagsCategories.clear()
                                arrTagsCategories.addAll(tagList!!)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()

                        }
                    }

                }

            })
    }

    private fun callMoreTagList(csv: String, adapterTagsCategories: AdapterTagsCategories?) {
        // tagPage is incremented before the request and rolled back when it fails, so each call
        // fetches the next page.
        tagPage++
        val tagsCall = APIClient.getClientV2().getTags(MyAppSession.getLocale(),csv,tagPage)
        // tagPage is rolled back in three cases: the call did not start, the body was null while
        // the fragment was attached, or parsing failed.
        if (!APIClient.getResponse(tagsCall, curr_Activity,
            this@ShoppingFragment, false, object : RetrofitResponse {
                override fun onResponse(s: String?) {
                    if (isAdded && s != null) {
                        try {
                            var `object` = JSONObject(s)

                            var array = `object`.getJSONObject("data").getJSONArray("data")
                            // A missing "more" also reads as 0 and ends tag paging, but this
                            // page's tags are still appended.
                            if (`object`.getJSONObject("data").optInt("more") == 0) {
                                isLoadMore = false
                            }
                            val type = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            var tagList = Gson().fromJson<ArrayList<TagsModel>>(
                                array.toString(),
                                type
                            )
                            if (tagList != null) {
                                arrTagsCategories.addAll(tagList!!)

                            }
                            // Only the adapter of the dialog that asked for the page is notified.
                            adapterTagsCategories?.notifyDataSetChanged()

                        } catch (e: Exception) {
                            tagPage--
                            e.printStackTrace()

                        }
                    } else if (isAdded) tagPage--

                }

            }))
            tagPage--

    }

    /**
     * The parent's search is hidden while this list is visible and shown again in onPause.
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
