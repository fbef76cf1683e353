/*
 * Shows a paged list of posts for one city and keeps each post's like, comment and share counts
 * current while the screen is open. onCreate reads the city from the intent extras, picks a
 * country id from the stored user or the stored country list, builds the list, loads the first
 * page, and attaches the scroll pager and the socket listener. getFeeds is the only loader:
 * pull-to-refresh asks for posts newer than the first item, and scrolling asks for posts older
 * than the last one, with results merged into feedList. Updates arrive as "feed.receiver"
 * broadcasts and as socket "socketEvent" messages, and both patch matching items in place.
 * onDestroy detaches both sources.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFeeds
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_city_feeds.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

class CityFeedsActivity : LocalizeActivity(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * The activity itself, used as the Context for preferences, API calls and receiver
     * registration.
     */
    private val currActivity: Activity = this

    private var cityId = 0
    private var cityName: String? = null
    private lateinit var adapter: AdapterFeeds
    /**
     * Handed to the adapter in setActions. Each change made here is followed by a notify call so
     * the list redraws.
     */
    private var feedList: ArrayList<Feed> = ArrayList()
    private lateinit var feedReceiver: BroadcastReceiver
    /**
     * Read once in onCreate. Likes saved later by the socket listener go to preferences but not to
     * this field.
     */
    private var feedActions: FeedActions? = null
    private var user: User? = null
    /**
     * Stays 1 when there is no user and no stored country matches the fallback dial code.
     */
    private var countryId = 1
    /**
     * Set while a request is pending, so scrolling does not start a second page load at the same
     * time.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_feeds)

        cityId = intent.getIntExtra("cityId", 0)
        cityName = intent.getStringExtra("cityName")
        user = MyAppPreferences.getInstance(currActivity).userDetails
        feedActions = MyAppPreferences.getInstance(currActivity).feedActions

        when {
            user != null -> {
                // A logged-in user's own country takes precedence over the dial-code fallback.
                countryId = user!!.countryId
            }
            else -> {
                // Without a logged-in user, fall back to the country with dial code 966
                val list = MyAppPreferences.getInstance(currActivity).countries
                if (list != null) {
                    val newList = ArrayList<Country>()
                    for (c in list) {
                        if (c.dialCode == 966) {
                            newList.add(c)
                        }
                    }
                    // Each match overwrites the previous one, so the id of the last matching
                    // country wins.
                    for (c in newList) {
                        countryId = c.id
                    }
                }
            }
        }

        // setActions must run before getFeeds and setLoadMoreListener. getFeeds touches refresh
        // and the lateinit adapter, and the pager casts the layout manager that setActions
        // installs.
        initReceiver()
        setActions()
        // On this first call feedList is empty, so the date sent is an empty string.
        getFeeds("oldest", false)
        setLoadMoreListener()

        // The listener is attached to the shared socket, which is connected only if it is not
        // connected yet.
        if (MyAppSession.mSocket != null) {
            MyAppSession.mSocket!!.on("socketEvent", feedListener)
            if (!MyAppSession.mSocket!!.connected()) {
                MyAppSession.mSocket!!.connect()
            }
        }
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        // Builds the title from the city name extra, followed by the localized "post" string.
        tvTitle.text = "$cityName " + getString(R.string.post)
        recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFeeds(currActivity, feedList)
        recycler.adapter = adapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> onBackPressed()
        }
    }

    companion object {
        /**
         * Passes the two extras that onCreate reads back, then plays a slide-in transition.
         */
        fun open(currActivity: Activity, cityId: Int, cityName: String?) {
            val intent = Intent(currActivity, CityFeedsActivity::class.java)
            intent.putExtra("cityId", cityId)
            intent.putExtra("cityName", cityName)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_right
            )
        }
    }

    /**
     * Loads one page in the given order. The spinner is shown for refreshes and the footer for
     * scroll loads, and both are cleared in the callback or below. For example, with posts [A, B,
     * C], "oldest" sends C's publishDate and "newest" sends A's.
     */
    private fun getFeeds(order: String, isScrolling: Boolean) {
        if (!isScrolling) {
            refresh.isRefreshing = true
        } else {
            load_more.visibility = View.VISIBLE
        }
        isLoading = true

        // Page relative to the last feed for older posts, or the first one for newer posts
        val date: String = if (feedList.isEmpty()) {
            ""
        } else {
            if (order == "oldest") {
                feedList[feedList.size - 1].publishDate!!
            } else {
                feedList[0].publishDate!!
            }
        }

        // Followed ids and stored friend ids are combined into one list, and any duplicates are
        // kept.
        val followingIds: ArrayList<Long> = ArrayList()
        if (feedActions != null && feedActions!!.following != null) {
            followingIds.addAll(feedActions!!.following as ArrayList<Long>)
        }
        val friendIds = MyAppPreferences.getInstance(currActivity).friendIds
        if (friendIds != null) {
            followingIds.addAll(friendIds)
        }

        val getFeedsCall: Call<String> = APIClient.getClientV2().getCityFeeds(
            MyAppSession.getLocale(),
            order,
            date,
            AppUtils.convertToString(countryId),
            cityId,
            feedActions?.tags,
            followingIds
        )
        // getResponse returns a flag that is tested after the call. When it is false, the loading
        // indicators and isLoading are reset there.
        val isLoaded = APIClient.getResponse(
            getFeedsCall, currActivity, null, false,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // The indicators are reset before parsing, so they clear even when the body
                    // cannot be parsed.
                    if (!isScrolling) {
                        refresh.isRefreshing = false
                    } else {
                        load_more.visibility = View.GONE
                    }
                    isLoading = false

                    if (response != null) {
                        try {
                            val responseObject = JSONObject(response.toString())
                            // The TypeToken keeps the generic element type so Gson can build a
                            // list of Feed.
                            val type = object : TypeToken<ArrayList<Feed>>() {

                            }.type
                            val list: ArrayList<Feed>? =
                                Gson().fromJson(responseObject.optString("data"), type)
                            if (list != null) {
                                // Marks each incoming post as liked or reported using the stored
                                // action lists.
                                for (f in list) {
                                    f.isLiked = feedActions != null && feedActions!!.feedLikes != null && feedActions!!.feedLikes!!.contains(f.id)
                                    f.isReported = feedActions != null && feedActions!!.feedReports != null && feedActions!!.feedReports!!.contains(f.id)
                                }

                                when {
                                    feedList.isEmpty() -> feedList.addAll(list)
                                    order == "newest" -> feedList.addAll(0, list)
                                    else -> feedList.addAll(list)
                                }
                            }
                            // The whole list is redrawn and the empty view is updated, even when
                            // the page added nothing.
                            adapter.notifyDataSetChanged()
                            checkSize()
                        } catch (ex: Exception) {
                            // Parse errors are only printed, and the list keeps its earlier
                            // contents.
                            ex.printStackTrace()
                        }
                    }
                }

            }

        )
        // This path runs when the request was not issued, so the indicators would otherwise stay
        // on.
        if (!isLoaded) {
            if (!isScrolling) {
                refresh.isRefreshing = false
            } else {
                load_more.visibility = View.GONE
            }
            isLoading = false
        }
    }

    private fun checkSize() {
        // Switches between the list and the "no feed" placeholder based on how many posts are
        // held.
        if (feedList.size > 0) {
            ll_empty.visibility = View.GONE
        } else {
            ll_empty.visibility = View.VISIBLE
            tv_empty.text = getString(R.string.no_feed)
        }
    }

    override fun onRefresh() {
        // Pull-to-refresh fetches posts newer than the first item. On an empty list it behaves
        // like a first load.
        getFeeds("newest", false)
    }

    private fun setLoadMoreListener() {
        recycler.setOnScrollListener(object : EndlessRecyclerViewScrollListener(recycler.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // The page number and item count from the scroll listener are ignored. Older posts
                // are always requested after the last item.
                if (!isLoading) getFeeds("oldest", true)
            }
        })
    }

    private fun initReceiver() {
        feedReceiver = object : BroadcastReceiver() {
            // action 0: likes, 1: comments, 4: shares
            override fun onReceive(context: Context, intent: Intent) {
                // A missing "action" extra defaults to 0 and is treated as a like update. Other
                // codes are ignored.
                when (intent.getIntExtra("action", 0)) {
                    0 -> {
                        val feedId = intent.getStringExtra("feedId")
                        val totalLikes = intent.getIntExtra("totalLikes", 0)
                        // The loop does not stop at the first match, so every item with this id is
                        // updated.
                        for ((i, f) in feedList.withIndex()) {
                            if (f.id == feedId) {
                                f.totalLikes = totalLikes
                                // The like state comes from the broadcast, not from the stored
                                // feed actions.
                                f.isLiked = intent.getBooleanExtra("likeAction", false)
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                    1 -> {
                        val feedId = intent.getStringExtra("feedId")
                        val totalComments = intent.getIntExtra("totalComments", 0)
                        for ((i, f) in feedList.withIndex()) {
                            if (f.id == feedId) {
                                f.totalComments = totalComments
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                    4 -> {
                        val feedId = intent.getStringExtra("feedId")
                        val totalShares = intent.getIntExtra("totalShares", 0)
                        for ((i, f) in feedList.withIndex()) {
                            if (f.id == feedId) {
                                f.totalShares = totalShares
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                }
            }
        }
        // Listens only for the "feed.receiver" action. It is unregistered in onDestroy.
        currActivity.registerReceiver(feedReceiver, IntentFilter("feed.receiver"))
    }

    /**
     * Runs on the socket's thread, so parsing happens here and list changes are posted to the UI
     * thread. A call with no arguments returns without doing anything.
     */
    private val feedListener = Emitter.Listener { args ->
        try {
            // A missing "feed_id" becomes an empty string through optString.
            val obj = JSONObject(args.firstOrNull()?.toString() ?: return@Listener)
            val feedId = obj.optString("feed_id")
            currActivity.runOnUiThread {
                when (obj.optString("event")) {
                    "shared_feed" -> {
                        val totalShares = obj.optInt("total_shares")

                        for ((i, f) in feedList.withIndex()) {
                            if (f.id == feedId) {
                                f.totalShares = totalShares
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                    "liked_feed" -> {
                        val totalLikes = obj.optInt("total_likes")
                        // optLong returns 0 when "user_id" is missing, so such events only update
                        // the count.
                        val userId = obj.optLong("user_id")

                        for ((i, f) in feedList.withIndex()) {
                            if (f.id == feedId) {
                                f.totalLikes = totalLikes
                                // Only the current user's own like flips isLiked and is written to
                                // stored actions. Other users' likes change just the total.
                                if (user != null) {
                                    if (userId == user!!.id) {
                                        f.isLiked = true
                                        var feedActions =
                                            MyAppPreferences.getInstance(currActivity).feedActions
                                        if (feedActions == null) {
                                            feedActions = FeedActions()
                                        }
                                        if (feedActions.feedLikes == null) {
                                            feedActions.feedLikes = ArrayList()
                                        }
                                        // The id is inserted at the front only when it is absent,
                                        // which avoids duplicates. Preferences are saved only when
                                        // something was added.
                                        if (!(feedActions.feedLikes as ArrayList<String>).contains(feedId)) {
                                            (feedActions.feedLikes as ArrayList<String>).add(0, feedId)

                                            MyAppPreferences.getInstance(currActivity)
                                                .saveFeedActions(feedActions)
                                        }
                                    }
                                }
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                    "unliked_feed" -> {
                        val totalLikes = obj.optInt("total_likes")
                        val userId = obj.optLong("user_id")

                        for ((i, f) in feedList.withIndex()) {
                            if (f.id == feedId) {
                                f.totalLikes = totalLikes
                                if (user != null) {
                                    if (userId == user!!.id) {
                                        f.isLiked = false
                                        val feedActions =
                                            MyAppPreferences.getInstance(currActivity).feedActions
                                        // If nothing is stored yet, the item is updated but no
                                        // save happens.
                                        if (feedActions != null && feedActions.feedLikes != null) {
                                            // removeIf is available from API 24. Older devices use
                                            // the copy loop below.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                (feedActions.feedLikes as ArrayList<String>).removeIf { model -> model == feedId }
                                            } else {
                                                // Iterate over a copy so removing doesn't break the iteration
                                                for (s in ArrayList<String>(feedActions.feedLikes as ArrayList<String>)) {
                                                    if (s == feedId) {
                                                        (feedActions.feedLikes as ArrayList<String>).remove(s)
                                                    }
                                                }
                                            }

                                            MyAppPreferences.getInstance(currActivity)
                                                .saveFeedActions(feedActions)
                                        }
                                    }
                                }
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                    "commented_feed" -> {
                        for ((i, f) in feedList.withIndex()) {
                            if (f.id == feedId) {
                                // Comment events carry no total here, so the count is increased by
                                // one locally.
                                f.totalComments = f.totalComments + 1
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both update sources are detached so they no longer touch this activity's list. The
        // socket itself stays connected.
        currActivity.unregisterReceiver(feedReceiver)
        MyAppSession.mSocket?.off("socketEvent", feedListener)
    }
}
