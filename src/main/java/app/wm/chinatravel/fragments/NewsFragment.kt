/*
 * Shows a paginated news feed inside a parent fragment that must implement CityContainer. The feed
 * can be narrowed by a category and city passed in the arguments and by tags the user picks in a
 * filter dialog. onCreateView wires the views, starts the tag and first news requests, and
 * attaches the scroll and broadcast listeners. Later pages come from the scroll listener, while
 * onRefresh and the dialog buttons restart from page 1. newsList and arrInterestedCategory are
 * shared by reference with their adapters, and a broadcast with action 1 bumps a listed item's
 * comment count.
 */
package app.wm.chinatravel.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterInterestedCategories
import app.wm.chinatravel.adapters.AdapterNews
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.News
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class NewsFragment : Fragment(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Sent as a filter with every news request; stays 0 unless the arguments carry a "header".
     */
    var categoryId: Int = 0
    private var cityId: Int = 0
    /**
     * The same instance is handed to AdapterNews, so it is changed in place with clear and addAll;
     * reassigning it would leave the adapter showing the old list.
     */
    private var newsList = ArrayList<News>()
    private lateinit var adapter: AdapterNews
    /**
     * 1-based page of the news list last requested; the scroll listener raises it and a request
     * that cannot be sent lowers it again.
     */
    private var page = 1
    /**
     * Page of the tag list last requested for the filter dialog.
     */
    private var tagPage = 1
    /**
     * Item count reported by the server; more pages are fetched only while newsList is shorter
     * than this.
     */
    private var totalCount: Int = 0
    /**
     * True while a news request is in flight, which keeps the scroll listener from starting a
     * second one.
     */
    private var isLoading: Boolean = false
    /**
     * Cleared when a tag page reports no more entries, which stops the dialog's endless scroll;
     * getCategories sets it back.
     */
    private var isLoadMore = true
    /**
     * Incremented for each news request so a callback can tell whether a newer request has been
     * started since.
     */
    private var newsRequestId = 0
    private lateinit var currActivity: Activity
    private lateinit var cityContainer: CityContainer
    private lateinit var currFragment: Fragment
    private lateinit var rootView: View
    /**
     * Tags for the filter dialog, shared with its adapter; the ids of entries with isSelected set
     * are sent with each news request.
     */
    private var arrInterestedCategory = ArrayList<TagsModel>()
    /**
     * Declared lateinit so initReceiver can check whether an earlier view creation already
     * registered one.
     */
    private lateinit var newsReceiver: BroadcastReceiver

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_news, container, false)
        // These throw if the fragment has no activity or no parent fragment, and the cast fails
        // unless the parent implements CityContainer.
        currActivity = activity!!
        currFragment = parentFragment!!
        cityContainer = currFragment as CityContainer
        // Order matters: getExtras must set the ids before onRefresh sends the first request, and
        // setActions must create the adapter before onRefresh notifies it and before
        // setLoadMoreListener reads the recycler's layout manager.
        getExtras()
        setActions()
        getCategories()
        onRefresh()
        setLoadMoreListener()
        initReceiver()
        return rootView
    }

    private fun getExtras() {
        val bundle = arguments
        val title = rootView.findViewById<CircularBoldTextView>(R.id.tvTittle)
        // The presence of "header" picks the branch. With header "Food" and cityName "Shanghai"
        // the title reads "Food Shanghai" and both ids are read; otherwise the ids stay 0 and the
        // generic news title is shown.
        title.text = if (bundle?.getString("header") != null) {
            categoryId = bundle.getInt("categoryId")
            cityId = bundle.getInt("cityId")
            bundle.getString("header") + " " + bundle.getString("cityName")
        } else currActivity.getString(R.string.news)
    }

    private fun setActions() {
        rootView.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btn_Filter).setOnClickListener(this)
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener(this)
        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(currActivity)
        adapter = AdapterNews(currActivity, newsList, this)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    /**
     * Clears the rows and notifies at once so old items vanish before the new page arrives.
     * Zeroing totalCount blocks the scroll listener until the new total is known.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        newsList.clear()
        adapter.notifyDataSetChanged()
        getNewsList()
    }

    private fun getNewsList() {
        // Only selected tags are sent, so after Clear this list is empty.
        val interestedIds = arrInterestedCategory.filter { it.isSelected }
            .mapTo(ArrayList()) { it.id }
        // Page 1 uses the pull-to-refresh spinner and later pages use the footer; the callback and
        // the failure block hide whichever one was shown.
        if (page == 1) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        } else rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
            View.VISIBLE
        isLoading = true
        // The id and page are captured so the callback compares against the state at send time
        // rather than fields that may change meanwhile.
        val requestId = ++newsRequestId
        val requestPage = page
        val call = APIClient.getClientV2().getNewsList(
            MyAppSession.locale,
            AppUtils.convertToString(categoryId),
            AppUtils.convertToString(cityId),
            interestedIds, page
        )
        // When the request is not sent, this block resets the indicator and isLoading. Without
        // it, isLoading would stay true and the scroll listener would never request another page.
        if (!APIClient.getResponse(call, currActivity, this@NewsFragment, false,
                object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // Views are touched only while the fragment is added; a response arriving
                        // after detachment is dropped.
                        if (isAdded) {
                            // A response superseded by a newer request only hides its footer.
                            if (requestId != newsRequestId) {
                                if (requestPage != 1) {
                                    rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
                                        View.GONE
                                }
                                // Returning here leaves isLoading true; the callback of the newer
                                // request clears it.
                                return
                            }
                            if (page == 1) {
                                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                                    false
                            } else {
                                rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
                                    View.GONE
                            }
                            isLoading = false
                            if (response != null) {
                                try {
                                    val jsonObject = JSONObject(response)
                                        .getJSONObject("data")
                                    // optInt gives 0 when "total" is absent, which halts further
                                    // paging.
                                    totalCount = jsonObject.optInt("total")
                                    val type =
                                        object : TypeToken<ArrayList<News>>() {}
                                            .type
                                    // The list sits under data.data; it is read as a string and
                                    // then parsed by Gson into News items.
                                    val data = Gson().fromJson<ArrayList<News>>(
                                        jsonObject.optString(
                                            "data"
                                        ), type
                                    )
                                    if (data != null) {
                                        // Page 1 replaces whatever rows are present, and later
                                        // pages append.
                                        if (page == 1) {
                                            newsList.clear()
                                        }
                                        newsList.addAll(data)
                                        adapter.notifyDataSetChanged()
                                    }
                                    // Runs even when parsing produced no list, so the empty view
                                    // matches what is shown.
                                    checkSize()
                                } catch (e: Exception) {
                                    // isLoading is already false here, so a later scroll or
                                    // refresh can try again.
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                })
        ) {

            if (page == 1) {
                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                    false
            } else {
                rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
                    View.GONE
                // Reverses the scroll listener's increment. A page 3 that could not be sent drops
                // back to 2, so the next scroll asks for page 3 again.
                page--
            }
            isLoading = false
        }
    }

    fun checkSize() {
        // An empty list shows the empty-state container with the no-data text; any rows hide it.
        if (newsList.size > 0) rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility =
            View.GONE
        else {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_empty).text =
                getString(R.string.noDataAvailable)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> currActivity.onBackPressed()
            R.id.btn_Filter -> {
                showFilterPopUp()
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showFilterPopUp() {
        val dialog = AlertDialog.Builder(currActivity)
        // The view is inflated with no parent because the dialog supplies its container; the
        // annotation silences the lint warning for that.
        val dialogView = layoutInflater.inflate(
            R.layout.dialog_tagscategories, null
            , false
        )
        dialog.setView(dialogView)
        val dialogBox = dialog.create()
        val tagmanager = LinearLayoutManager(currActivity)
        dialogView.findViewById<RecyclerView>(R.id.rvTagsCategories).layoutManager =
            tagmanager
        // The adapter gets the fragment's own tag list, so selection changes on its items are what
        // getNewsList later reads, and appended tags appear after a notify.
        val adapterInterestedCategories = AdapterInterestedCategories(currActivity, arrInterestedCategory)
        dialogView.findViewById<RecyclerView>(R.id.rvTagsCategories).adapter =
            adapterInterestedCategories
        dialogView.findViewById<RecyclerView>(R.id.rvTagsCategories)
            .setOnScrollListener(object : EndlessRecyclerViewScrollListener(tagmanager) {
                override fun onLoadMore(
                    pages: Int,
                    totalItemsCount: Int,
                    view: RecyclerView?
                ) {
                    // More tags are fetched only when more than four are listed and no page has
                    // reported the end; with three tags, no request is made.
                    if (arrInterestedCategory.size > 4 && isLoadMore) {
                        callMoreInterestedCategoryAPI(adapterInterestedCategories)
                    }
                }
            })
        dialogView.findViewById<CircularBookTextView>(R.id.btnApply)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Restarts the feed from page 1 with the current tag selection.
                    onRefresh()
                    dialogBox.dismiss()
                }
            })
        dialogView.findViewById<CircularBookTextView>(R.id.btnClear)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Deselects each tag so the refreshed request goes out with an empty id list.
                    for (modelTag in arrInterestedCategory) {
                        modelTag.isSelected = false
                    }
                    onRefresh()
                    dialogBox.dismiss()
                }
            })

        dialogBox.show()
    }

    private fun getCategories() {
        // Both paging fields are reset so tag loading starts over from the first page.
        tagPage = 1
        isLoadMore = true
        val call = APIClient.getClientV2().getCategories(MyAppSession.locale, tagPage)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                if (data != null) {
                    try {
                        val jsonObject = JSONObject(data)
                        val message = jsonObject.optString("message")
                        val dataObject = jsonObject.optJSONObject("data")
                        val jsonArr = dataObject.getJSONArray("data")
                        val type = object : TypeToken<ArrayList<TagsModel>>() {}.type
                        val tagList = Gson().fromJson<ArrayList<TagsModel>>(
                            jsonArr.toString(), type
                        )
                        if (tagList != null) {
                            // The first page replaces earlier tags rather than adding to them.
                            arrInterestedCategory.clear()
                            arrInterestedCategory.addAll(tagList)
                        }
                    } catch (e: Exception) {
                        // A missing "data" object or array ends here and leaves the existing tags
                        // untouched.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    //Get Interested Category List
    private fun callMoreInterestedCategoryAPI(adapter: AdapterInterestedCategories?) {
        // tagPage moves ahead before sending. A send failure, a null response or a parse error
        // puts it back to one below the requested page, so a failed request for page 3 leaves 2
        // and the next scroll asks for 3 again.
        tagPage++
        val requestedTagPage = tagPage
        val call = APIClient.getClientV2().getCategories(MyAppSession.locale, tagPage)
        if (!APIClient.getResponse(call, currActivity, this@NewsFragment, false,
            object : RetrofitResponse {
                override fun onResponse(s: String?) {
                    if (s == null) {
                        tagPage = requestedTagPage - 1
                    }
                    if (isAdded && s != null) {
                        try {
                            val jsonObject = JSONObject(s)
                            val dataObject = jsonObject.getJSONObject("data")
                            val jsonArr = dataObject.getJSONArray("data")
                            // A "more" of 0, or a missing one since optInt defaults to 0, ends tag
                            // loading until getCategories runs again.
                            if (dataObject.optInt("more") == 0) {
                                isLoadMore = false
                            }
                            val type =
                                object : TypeToken<ArrayList<TagsModel>>() {}.type
                            val tagList = Gson().fromJson<ArrayList<TagsModel>>(
                                jsonArr.toString(),
                                type
                            )
                            if (tagList != null) {
                                // Later tag pages are appended to the shared list.
                                arrInterestedCategory.addAll(tagList)
                            }
                            adapter?.notifyDataSetChanged()
                        } catch (e: Exception) {
                            tagPage = requestedTagPage - 1
                            e.printStackTrace()
                        }
                    }
                }
            })
        ) {
            tagPage = requestedTagPage - 1
        }
    }

    private fun setLoadMoreListener() {
        // Relies on the LinearLayoutManager set in setActions; the cast fails for any other
        // manager.
        rootView.findViewById<RecyclerView>(R.id.recycler)
            .setOnScrollListener(object : EndlessRecyclerViewScrollListener(
                rootView.findViewById<RecyclerView>(
                    R.id.recycler
                ).layoutManager as LinearLayoutManager
            ) {
                override fun onLoadMore(
                    pages: Int,
                    totalItemsCount: Int,
                    view: RecyclerView?
                ) {
                    // A page is requested only when none is in flight and fewer items are held
                    // than the total. With a total of 25 and 20 items held, page 2 is fetched; at
                    // 25, nothing is fetched.
                    if (!isLoading) {
                        if (newsList.size < totalCount) {
                            page++
                            getNewsList()
                        }
                    }
                }
            })
    }

    private fun initReceiver() {
        // onCreateView can run again on the same fragment when its view is recreated;
        // unregistering the earlier receiver prevents two receivers from each incrementing counts.
        if (::newsReceiver.isInitialized) {
            currActivity.unregisterReceiver(newsReceiver)
        }
        newsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only action 1 is handled; a missing extra defaults to 0 and is ignored.
                if (intent.getIntExtra(
                        "action",
                        0
                    ) == 1
                ) {
                    val id = intent.getIntExtra("newsId", 0)
                    // Every item whose id matches is incremented, and each of their rows is
                    // refreshed on its own.
                    for ((index, news) in newsList.withIndex()) {
                        if (news.id == id) {
                            news.totalComments = news.totalComments.plus(1)
                            adapter.notifyItemChanged(index)
                        }
                    }
                }
            }
        }
        // Receives intents with the action "news.receiver" for as long as it stays registered on
        // the activity.
        currActivity.registerReceiver(newsReceiver, IntentFilter("news.receiver"))
    }

    override fun onResume() {
        super.onResume()
        // The parent's search stays hidden while this fragment is resumed and comes back in
        // onPause.
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made in initReceiver.
        currActivity.unregisterReceiver(newsReceiver)
    }
}
