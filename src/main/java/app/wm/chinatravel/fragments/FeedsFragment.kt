/*
 * Shows a list of travel posts that is loaded page by page from the server, with five tabs (feed,
 * hashtag, city, followers, filter) that change which filter lists go with each request.
 * onCreateView reads the filter lists from the arguments and restores cached posts from
 * preferences. It then wires the clicks and either fetches a first page or refreshes. getFeeds
 * builds every request from shared fields (cityID, tagsID, userIds, hashTagID, autoFilter,
 * cityWise), changes them per tab, and merges the rows into feedList for the adapter. Broadcast
 * receivers update counts, the notification badge and newly composed posts, whose media are
 * uploaded in sequence before createPost sends them; onDestroy removes the receivers and socket
 * listeners that onCreateView added.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.CreatePostActivity
import app.wm.chinatravel.activities.FilterActivity
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.activities.NotificationActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.adapters.AdapterFeeds
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.HashTag
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AWSResponseListener
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.emitter.Emitter
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import retrofit2.Call

/**
 * Implements its own click and pull-to-refresh callbacks, so setActions registers this fragment as
 * the listener for both.
 */
class FeedsFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var adapter: AdapterFeeds
    /**
     * Sent with each feed request: 1 only when getFeeds runs for tab 3 (city), 0 for every other
     * tab.
     */
    private var cityWise = 0
    private var countryId: String? = null
    lateinit var currActivity: Activity
    lateinit var feed: Feed
    /**
     * Cached likes, reports, followed users and tags from preferences; marks rows liked or
     * reported and supplies userIds and tagsID when no filter arguments are active.
     */
    private var feedActions: FeedActions? = null
    private lateinit var feedReceiver: BroadcastReceiver
    /**
     * True when the arguments carried any non-empty filter list; every tab click resets it to
     * false, so later requests use the cached follow and tag data instead.
     */
    private var isFilterData = false
    /**
     * True while a feed or hashtag request is pending; scroll listeners check it so a second page
     * is not requested on top of the first.
     */
    private var isLoading = false
    /**
     * Tab number from the last getFeeds call; onRefresh, the socket listener and the fallback
     * scroll listener reuse it so they fetch for the current tab.
     */
    private var isTopList = 0
    private lateinit var notificationReceiver: BroadcastReceiver
    lateinit var rootView: View
    private lateinit var uploadPostReceiver: BroadcastReceiver
    var user: User? = null
    /**
     * Rows in display order, newest at index 0; the first and last rows' publishDate values are
     * the cursors for newer and older pages.
     */
    var feedList: ArrayList<Feed> = arrayListOf()
    private var cityID: ArrayList<Int> = arrayListOf()
    private var tagsID: ArrayList<Int> = arrayListOf()
    /**
     * Tag filter from the arguments; after onCreateView in filter mode it is the same list object
     * as tagsID, so clearing one empties the other.
     */
    private var myTagID: ArrayList<Int> = arrayListOf()
    /**
     * Hashtag ids sent with each request; tab 2 points it at trendingHashTagID.
     */
    private var hashTagID: ArrayList<String> = arrayListOf()
    private var trendingHashTagID: ArrayList<String> = arrayListOf()
    private var friendsID: ArrayList<Long> = arrayListOf()
    private var followersID: ArrayList<Long> = arrayListOf()
    /**
     * User ids sent with each request; removeDuplicates collapses repeats in this very list before
     * every call.
     */
    private var userIds: ArrayList<Long> = arrayListOf()
    /**
     * Receives the followed ids from feedActions; getFeeds then makes userIds refer to this same
     * list.
     */
    private var myUserIds: ArrayList<Long> = arrayListOf()
    /**
     * Cursor sent with each request: empty for a first page, otherwise the publishDate of the last
     * row (older pages) or the first row (newer posts).
     */
    private var publishDate = ""
    /**
     * 1 for the main feed tab; getFeeds sets 0 for tabs 2, 3 and 4, and onCreateView sets 0 when
     * filter arguments are present.
     */
    private var autoFilter = 1
    /**
     * Sent as the last argument of the hashtag request in getHashTag.
     */
    private var trendingOnly = 1
    /**
     * Read in getHashTag to choose which loading indicator to hide; nothing in this class moves it
     * off 1.
     */
    private var page = 1
    /**
     * Last non-empty hashtag list received; trendingHashTagID is rebuilt from its ids.
     */
    private var hashTagList: ArrayList<HashTag> = arrayListOf()

    // Socket event: pull the posts published since the newest one shown
    private val feedListener = Emitter.Listener {
        // Views may only be touched on the UI thread, so the fetch is posted there; when no
        // activity is attached the event is dropped. isFirstTime false keeps the cursor at the top
        // row.
        activity?.runOnUiThread { getFeeds("newest", false, isTopList, false) }
    }
    // Socket event: apply likes, shares and comments to the rows, drop a deleted post
    private val feedEventListener = FeedEventListener(this)


    /**
     * Order matters: receivers and user data come first, the filter arguments are read before the
     * cache so isFilterData is known, and setActions must create the adapter before getFeeds or
     * onRefresh call notifyDataSetChanged on it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_feeds, container, false)
        // activity!! throws if the view is built while detached; currActivity is then the context
        // for every later preference, receiver and API call in this class.
        currActivity = activity!!
        initFeedReceiver()
        // feedActions is read only here, so flags shown for rows come from this snapshot until the
        // view is created again.
        if (MyAppPreferences.getInstance(currActivity).feedActions != null)
            feedActions = MyAppPreferences.getInstance(currActivity).feedActions
        setUserData()
        initNotificationReceiver()
        initUploadPostReceiver()
        selectedTab(1)

        feedList.clear()
        tagsID.clear()
        // All five keys must be present, as create puts them, or the cast of a null value throws.
        cityID = arguments!!.getIntegerArrayList("cityList") as ArrayList<Int>
        tagsID = arguments!!.getIntegerArrayList("tagList") as ArrayList<Int>
        friendsID = arguments!!.getSerializable("friendList") as ArrayList<Long>
        followersID = arguments!!.getSerializable("followerList") as ArrayList<Long>
        hashTagID = arguments!!.getStringArrayList("hashTagList") as ArrayList<String>
        // Any non-empty list turns on filter mode: the tags are also kept in myTagID, and friends
        // plus followers become the user ids sent with requests.
        if (cityID.isNotEmpty() || friendsID.isNotEmpty() || tagsID.isNotEmpty() || followersID.isNotEmpty() || hashTagID.isNotEmpty()) {
            isFilterData = true
            myTagID = tagsID
            userIds.addAll(friendsID)
            userIds.addAll(followersID)
        }
        // In filter mode autoFilter is 0 for the requests that follow.
        if (isFilterData) {
            feedList.clear()
            autoFilter = 0
        }
        // Cached posts are shown at once, with the liked and reported flags recomputed from
        // feedActions.
        val feeds = MyAppPreferences.getInstance(currActivity).feeds
        if (feeds != null) {
            feedList = feeds
            for (item in feedList) {
                item.isLiked = feedActions?.feedLikes?.contains(item.id) ?: false
                item.isReported = feedActions?.feedReports?.contains(item.id) ?: false
            }
        }
        setActions()
        // With nothing cached, the first page of tab 1 is fetched. Otherwise onRefresh clears the
        // cached rows and refetches for isTopList, which is still 0 here, so getFeeds takes the
        // else branch of its tab switch and the fallback scroll listener is used.
        if (feedList.isEmpty())
            getFeeds("oldest", false, 1, true)
        else
            onRefresh()

        // Both listeners are attached to the same event name, and the socket is connected here if
        // it isn't already.
        MyAppSession.mSocket?.run {
            on("socketEvent", feedListener)
            on("socketEvent", feedEventListener)
            if (!connected())
                connect()
        }
        return rootView
    }

    /**
     * Logged-in users get the post composer, the tab bar and their avatar. For guests only
     * countryId is set, from the cached country list. onResume calls it again, so a login made
     * elsewhere shows up on return.
     */
    private fun setUserData() {
        user = MyAppPreferences.getInstance(currActivity).userDetails
        if (user != null) {
            rootView.findViewById<CardView>(R.id.cvPost).visibility = View.VISIBLE
            rootView.findViewById<CardView>(R.id.cvNavigation).visibility = View.VISIBLE
            countryId = user?.countryId.toString()
            val imgPath = AppUtils.setImagePath(user?.profileImage, "UserProfileImg")
            AppUtils.loadImageInside(imgPath, rootView.findViewById<CircularImageView>(R.id.iv_profile), R.drawable.profile, 100, 100)
        } else {
            val countries = MyAppPreferences.getInstance(currActivity).countries
            countries?.let {
                // Every country with dial code 966 is collected and the loop keeps the last one's
                // id; if none matches, countryId keeps its previous value.
                val defCountry = java.util.ArrayList<Country>()
                for (item in it)
                    if (item.dialCode == 966)
                        defCountry.add(item)
                for (item in defCountry)
                    countryId = item.id.toString()
            }
        }
    }

    /**
     * Must run after the cache has been restored into feedList, because the adapter is built over
     * the list object feedList holds at this moment.
     */
    private fun setActions() {

        rootView.findViewById<RelativeLayout>(R.id.btnChat).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.llPost).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.ivVideo).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.ivImage).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.ivCheckIn).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llSearch).setOnClickListener(this)
        rootView.findViewById<CircularImageView>(R.id.iv_profile).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llHashTag).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llCity).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llFeed).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llFilter).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llFollowers).setOnClickListener(this)

        // Pull-to-refresh calls onRefresh, which restarts the current tab from its first page.
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFeeds(currActivity, feedList)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    override fun onClick(v: View?) {
        // v!! relies on the listeners set in setActions, which always pass the tapped view.
        when (v!!.id) {
            R.id.btnChat -> {
                // Without auto-login the login screen opens instead of notifications.
                if (MyAppPreferences.getInstance(currActivity).isAutoLogin)
                    NotificationActivity.open(currActivity)
                else
                    MyAppSession.openLoginActivity(currActivity)
            }
            // Each composer button passes its own mode number: post bar 0, image 1, video 2,
            // check-in 3.
            R.id.llPost -> CreatePostActivity.open(currActivity, 0)
            R.id.ivVideo -> CreatePostActivity.open(currActivity, 2)
            R.id.ivImage -> CreatePostActivity.open(currActivity, 1)
            R.id.ivCheckIn -> CreatePostActivity.open(currActivity, 3)
            R.id.iv_profile -> {
                if (user != null)
                    // 0L is passed as the profile id; taps by guests do nothing.
                    ProfileActivity.open(currActivity, 0L)
            }
            R.id.llSearch -> SearchActivity.open(currActivity)
            // The hashtag tab first loads the trending hashtags; getHashTag then clears the list
            // and fetches tab 2 with their ids.
            R.id.llHashTag -> {
                autoFilter = 1
                isFilterData = false
                getHashTag()
                selectedTab(2)
            }
            // Tab switches clear the rows and fetch with isFirstTime true, so the cursor is empty
            // and getFeeds resets the filters for that tab.
            R.id.llCity -> {
                autoFilter = 0
                isFilterData = false
                feedList.clear()
                getFeeds("oldest", false, 3, true)
                selectedTab(3)
            }
            R.id.llFeed -> {
                autoFilter = 1
                isFilterData = false
                feedList.clear()
                getFeeds("oldest", false, 1, true)
                selectedTab(1)
            }
            // Only the tab icon changes here; the current filter lists are handed to the filter
            // screen and this list is not reloaded.
            R.id.llFilter -> {
                selectedTab(5)
                FilterActivity.open(currActivity, cityID, myTagID, friendsID, followersID, hashTagID)
            }
            R.id.llFollowers -> {
                // The icon is highlighted even for guests, who are sent to login instead of
                // loading anything.
                selectedTab(4)
                if (user != null) {
                    autoFilter = 0
                    isFilterData = false
                    feedList.clear()
                    getFeeds("oldest", false, 4, true)
                } else {
                    startActivity(Intent(currActivity, LoginActivity::class.java))
                }
            }
        }
    }

    // Tabs: 1 feed, 2 hashtags, 3 city, 4 followers, 5 filter
    fun selectedTab(tab: Int) {
        // All five icons are first reset to their plain drawables, then the chosen tab gets its
        // coloured one; any other number leaves all five plain.
        rootView.findViewById<ImageView>(R.id.ivTopFeed).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.feed))
        rootView.findViewById<ImageView>(R.id.ivTopHashTag).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.hashtag_grey))
        rootView.findViewById<ImageView>(R.id.ivTopCity).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.city))
        rootView.findViewById<ImageView>(R.id.ivTopFollower).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.menu_followers_grey))
        rootView.findViewById<ImageView>(R.id.ivTopFilter).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.menu_filter_grey))

        when (tab) {
            1 -> rootView.findViewById<ImageView>(R.id.ivTopFeed).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.feedcolor))
            2 -> rootView.findViewById<ImageView>(R.id.ivTopHashTag).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.hashtag))
            3 -> rootView.findViewById<ImageView>(R.id.ivTopCity).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.citycolor))
            4 -> rootView.findViewById<ImageView>(R.id.ivTopFollower).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.menu_followers))
            5 -> rootView.findViewById<ImageView>(R.id.ivTopFilter).setImageDrawable(ContextCompat.getDrawable(currActivity, R.drawable.menu_filter))
        }
    }

    /**
     * Removes repeats in place while keeping first-seen order, via LinkedHashSet, and returns the
     * same list object, e.g. [5, 3, 5, 7] becomes [5, 3, 7]; anyone holding the list sees the
     * change.
     */
    fun removeDuplicates(list: ArrayList<Long>): ArrayList<Long> {
        val set = LinkedHashSet<Long>()
        set.addAll(list)
        list.clear()
        list.addAll(set)
        return list
    }

    /**
     * order is oldest for paging down and newest for posts above the first row, isScrolling picks
     * the footer spinner over the swipe spinner, tob is the tab number, and isFirstTime forces an
     * empty cursor. Besides requesting, it rewrites the shared filter fields for that tab.
     */
    private fun getFeeds(order: String, isScrolling: Boolean, tob: Int, isFirstTime: Boolean) {
        isTopList = tob
        // With rows dated A at the top down to Z at the bottom, oldest sends Z and newest sends A;
        // an empty list sends an empty string. A row whose publishDate is null throws here.
        publishDate = if (feedList.isEmpty()) ""
        else when (order) {
            "oldest" -> feedList[feedList.size - 1].publishDate!!
            else -> feedList[0].publishDate!!
        }

        // Without filter arguments, the user ids are rebuilt on each call from the followed ids in
        // feedActions, and userIds ends up as the same object as myUserIds.
        if (feedActions != null) {
            if (feedActions?.following != null && !isFilterData) {
                userIds.clear()
                myUserIds.clear()
                myUserIds.addAll(feedActions?.following as ArrayList<Long>)
                userIds = myUserIds
            }
        }

        // Tags come from the filter arguments in filter mode, otherwise from a copy of the cached
        // tags, so the tab clears below never empty feedActions.tags.
        if (isFilterData)
            tagsID = myTagID
        else if (feedActions?.tags != null)
            tagsID = ArrayList(feedActions?.tags as ArrayList<Int>)

        // Friend ids from preferences are appended on each call; when userIds was not rebuilt
        // above, the same ids pile up and removeDuplicates collapses them.
        if (!isFilterData) {
            val friendids = MyAppPreferences.getInstance(currActivity).friendIds
            if (friendids != null) {
                userIds.addAll(friendids)
            }
        }

        // uniqueList is userIds itself, so the tab 4 removal below also changes userIds.
        val uniqueList = removeDuplicates(userIds)

        // 0L for guests, so the tab 4 removal only matches if 0 is in the list.
        val myUserID: Long = MyAppPreferences.getInstance(context).userDetails?.id
                ?: 0L

        // A hashtag filter from the arguments wins over the other filter lists: they are emptied
        // so only the hashtags go with the request.
        if (isFilterData && !hashTagID.isEmpty()) {
            tagsID.clear()
            myTagID.clear()
            followersID.clear()
            friendsID.clear()
            cityID.clear()
            autoFilter = 0
        }

        // Per-tab filters: 3 sends cities with cityWise 1; 4 sends users without the own id plus
        // cities and followers; 2 sends only the trending hashtags; 1 and other numbers keep the
        // lists as built above.
        when (tob) {
            1 -> cityWise = 0
            3 -> {
                cityWise = 1
                tagsID.clear()
                myTagID.clear()
                followersID.clear()
                friendsID.clear()
                hashTagID.clear()
                autoFilter = 0
            }
            4 -> {
                // Own posts are left out of the followers tab
                if (uniqueList.contains(myUserID))
                    uniqueList.remove(myUserID)
                cityWise = 0
                tagsID.clear()
                myTagID.clear()
                friendsID.clear()
                hashTagID.clear()
                autoFilter = 0
            }
            2 -> {
                cityWise = 0
                tagsID.clear()
                myTagID.clear()
                followersID.clear()
                friendsID.clear()
                cityID.clear()
                autoFilter = 0
                // hashTagID becomes the same object as trendingHashTagID, so when getHashTag
                // rebuilds that list, later pages of this tab send the new ids.
                hashTagID = trendingHashTagID
            }
            else -> cityWise = 0
        }

        // Applied after the cursor was computed, so a first load ignores any rows still in the
        // list.
        if (isFirstTime)
            publishDate = ""

        // The swipe spinner marks first loads and refreshes, the footer marks scroll paging; the
        // response hides the same one.
        if (!isScrolling)
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        else
            rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE

        // Set before the call so scroll callbacks during the request do nothing.
        isLoading = true
        val feedCall = APIClient.getClientV2().getFeeds(MyAppSession.locale, order, publishDate, cityID, tagsID, uniqueList, hashTagID, autoFilter, cityWise)

        // When getResponse returns false, the loading state is undone below.
        val isSuccess = APIClient.getResponse(feedCall, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // Loading state is cleared first, so it resets even when the body is null or can't
                // be parsed.
                if (!isScrolling)
                    rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                else
                    rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                isLoading = false
                if (response != null) {
                    try {
                        val responseObject = JSONObject(response)
                        val itemList: ArrayList<Feed>? = Gson().fromJson(responseObject.optString("data"), object : TypeToken<ArrayList<Feed>>() {}.type)
                        if (itemList != null && itemList.size > 0) {
                            for (item in itemList) {
                                item.isLiked = feedActions?.feedLikes?.contains(item.id) ?: false
                                item.isReported = feedActions?.feedReports?.contains(item.id) ?: false
                            }
                            val index = feedList.size
                            // Merge rules: into an empty list the page is appended and passed to
                            // saveFeeds; newest rows go on top and only they are passed to
                            // saveFeeds; older pages are appended without saving. E.g. 10 rows
                            // plus 3 newer ones give 13 rows with the 3 new ones first.
                            if (feedList.isEmpty()) {
                                feedList.addAll(itemList)
                                MyAppPreferences.getInstance(currActivity).saveFeeds(itemList)
                            } else if (order == "newest") {
                                feedList.addAll(0, itemList)
                                MyAppPreferences.getInstance(currActivity).saveFeeds(itemList)
                            } else {
                                feedList.addAll(itemList)
                            }
                        }

                        // Full redraw, then the empty view is updated and a fresh scroll listener
                        // is set for this tab.
                        adapter.notifyDataSetChanged()
                        checkSize()
                        setLoadMoreListener(tob)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

        // Undoes the loading state so paging and the spinner don't stay stuck when the request was
        // not sent.
        if (!isSuccess) {
            if (!isScrolling)
                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            else
                rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            isLoading = false
        }
    }

    /**
     * Called after each feed response; the no-feed message shows only when no rows remain.
     */
    private fun checkSize() {
        if (feedList.size > 0) {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.no_feed)
        }
    }

    /**
     * Clears the rows and redraws before fetching, so the old rows vanish at once; the tab filters
     * are reapplied from isTopList.
     */
    override fun onRefresh() {
        feedList.clear()
        adapter.notifyDataSetChanged()
        getFeeds("oldest", false, isTopList, true)
    }

    /**
     * Each tab gets its own listener so that pages loaded by scrolling keep that tab's filters.
     * Every call replaces the previous listener on the RecyclerView.
     */
    private fun setLoadMoreListener(topList: Int) {
        // clearOnScrollListeners removes every scroll listener on this RecyclerView, including any
        // added elsewhere.
        rootView.findViewById<RecyclerView>(R.id.recycler).clearOnScrollListeners()
        when (topList) {
            // Each numbered branch passes a fixed tab; only the else branch reads isTopList when
            // the next page is needed.
            1 -> rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :
                    EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // The cursor comes from the last row in feedList, not from the page argument.
                    if (!isLoading) {
                        getFeeds("oldest", true, 1, false)
                    }
                }
            })
            2 -> rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :
                    EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    if (!isLoading) {
                        getFeeds("oldest", true, 2, false)
                    }
                }
            })
            3 -> rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :
                    EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    if (!isLoading) {
                        getFeeds("oldest", true, 3, false)
                    }
                }
            })
            4 -> rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :
                    EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    if (!isLoading) {
                        getFeeds("oldest", true, 4, false)
                    }
                }
            })
            else -> rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :
                    EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    if (!isLoading) {
                        getFeeds("oldest", true, isTopList, false)
                    }
                }
            })
        }
    }


    /**
     * Keeps rows in step with changes made on other screens: each broadcast names a post id and a
     * new count, and every row with that id is updated and redrawn.
     */
    private fun initFeedReceiver() {
        feedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Actions: 0 like, 1 comment, 4 share
                when (intent.getIntExtra("action", 0)) {
                    0 -> {
                        val feedId = intent.getStringExtra("feedId")
                        val totalLikes = intent.getIntExtra("totalLikes", 0)

                        // Every matching row is updated, not just the first, so a post listed
                        // twice stays consistent.
                        for ((i, item) in feedList.withIndex()) {
                            if (item.id == feedId) {
                                item.totalLikes = totalLikes
                                item.isLiked = intent.getBooleanExtra("likeAction", false)
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                    1 -> {
                        val feedId = intent.getStringExtra("feedId")
                        val totalComments = intent.getIntExtra("totalComments", 0)
                        for ((i, item) in feedList.withIndex()) {
                            if (item.id == feedId) {
                                item.totalComments = totalComments
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                    4 -> {
                        val feedId = intent.getStringExtra("feedId")
                        val totalShares = intent.getIntExtra("totalShares", 0)
                        for ((i, item) in feedList.withIndex()) {
                            if (item.id == feedId) {
                                item.totalShares = totalShares
                                adapter.notifyItemChanged(i)
                            }
                        }
                    }
                }
            }
        }
        // Registered in onCreateView and unregistered in onDestroy, so updates also arrive while
        // the fragment is stopped.
        registerAppReceiver(feedReceiver, IntentFilter("feed.receiver"))
    }

    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps out;
        // earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            currActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            currActivity.registerReceiver(receiver, filter)
    }

    /**
     * Any matching broadcast just rereads the stored count; no extras are read from the intent.
     */
    private fun initNotificationReceiver() {
        notificationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                notificationCount()
            }
        }
        registerAppReceiver(notificationReceiver, IntentFilter("notification.receiver"))
    }

    /**
     * Takes a post composed on another screen and stores it in feed, the one field that
     * filterParams, uploadFileToAws and createPost all read.
     */
    private fun initUploadPostReceiver() {
        uploadPostReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extraFeed = intent.getSerializableExtra("feed")
                if (extraFeed != null) {
                    feed = extraFeed as Feed
                    val countryId = intent.getIntExtra("countryId", 0)
                    val cityId = intent.getIntExtra("cityId", 0)
                    val countryName = intent.getStringExtra("countryName")
                    val cityName = intent.getStringExtra("cityName")
                    val type = intent.getIntExtra("type", 0)
                    // A city id of 0 is sent as an empty string; e.g. 12 becomes "12" and 0
                    // becomes "".
                    val cId = if (cityId != 0) cityId.toString() else ""
                    filterParams(countryId, cId, countryName, cityName, type)
                }
            }
        }
        registerAppReceiver(uploadPostReceiver, IntentFilter("upload.post.receiver"))
    }

    private fun notificationCount() {
        // The badge shows the stored total when it is positive and is hidden for zero or below.
        val count = MyAppPreferences.getInstance(currActivity).getIntFromPreference("notification_count_all")
        if (count > 0) {
            rootView.findViewById<TextView>(R.id.tvCount).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tvCount).text = count.toString()
        } else
            rootView.findViewById<TextView>(R.id.tvCount).visibility = View.GONE
    }

    /**
     * Rechecks login state and the badge each time the fragment comes back into view.
     */
    override fun onResume() {
        super.onResume()
        setUserData()
        notificationCount()
    }

    companion object {
        /**
         * All five lists are stored; onCreateView needs every key, so callers pass empty lists
         * rather than leaving one out. All empty means no filter mode.
         */
        fun create(cityList: ArrayList<Int>, tagList: ArrayList<Int>, friendsList: ArrayList<Long>, followersList: ArrayList<Long>, hashTagID: ArrayList<String>): FeedsFragment {
            val fragmentHome = FeedsFragment()
            val args = Bundle()
            args.putIntegerArrayList("cityList", cityList)
            args.putIntegerArrayList("tagList", tagList)
            args.putSerializable("friendList", friendsList)
            args.putSerializable("followerList", followersList)
            args.putStringArrayList("hashTagList", hashTagID)
            fragmentHome.arguments = args
            return fragmentHome
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // activity!! requires the fragment to be attached here; the three receivers come off the
        // activity they were registered with, and both socket listeners are detached so no event
        // reaches this fragment afterwards.
        currActivity = activity!!
        currActivity.unregisterReceiver(feedReceiver)
        currActivity.unregisterReceiver(notificationReceiver)
        currActivity.unregisterReceiver(uploadPostReceiver)
        MyAppSession.mSocket?.run { off("socketEvent", feedListener) }
        MyAppSession.mSocket?.run { off("socketEvent", feedEventListener) }
    }

    /**
     * Picks the upload path: gallery media go one by one through uploadFileToAws, a map file is
     * uploaded alone, and a post with neither goes straight to createPost. Both upload paths fetch
     * the CDN details first; null details hide the progress card and nothing is posted.
     */
    private fun filterParams(countryId: Int, cityId: String, countryName: String?, cityName: String?, type: Int) {
        if (feed.gallery != null && !feed.gallery!!.isEmpty()) {
            rootView.findViewById<CardView>(R.id.cvUploadPost).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tvUpload).text = "0%"
            rootView.findViewById<ProgressBar>(R.id.pbUpload).progress = 0
            val media = feed.gallery
            // Progress step per upload; the extra step is the post itself
            val percCount = (100 / (media?.size!!.plus(1)))
            UploadAWSFile.getAwsCdnDetails(currActivity, object : AWSResponseListener {
                override fun onResponse(data: Any?) {
                    if (data != null)
                        uploadFileToAws(countryId, cityId, 0, data as AwsCdnModel, countryName, cityName, 0, percCount, type)
                    else
                        rootView.findViewById<CardView>(R.id.cvUploadPost).visibility = View.GONE
                }
            })
        } else if (feed.mapFile != null) {
            rootView.findViewById<CardView>(R.id.cvUploadPost).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tvUpload).text = "0%"
            rootView.findViewById<ProgressBar>(R.id.pbUpload).progress = 0
            var position = 0
            // The bar jumps to 33% once the CDN details arrive; the card hides after the upload
            // whatever its result.
            val percCount = 33
            UploadAWSFile.getAwsCdnDetails(currActivity, object : AWSResponseListener {
                override fun onResponse(data: Any?) {
                    if (data != null) {
                        position += percCount
                        rootView.findViewById<TextView>(R.id.tvUpload).text = "$position%"
                        rootView.findViewById<ProgressBar>(R.id.pbUpload).progress = position
                        UploadAWSFile.uploadFile(currActivity, feed.mapFile!!, 0, data as AwsCdnModel, object : AWSResponseListener {
                            override fun onResponse(data: Any?) {
                                rootView.findViewById<CardView>(R.id.cvUploadPost).visibility = View.GONE
                                if (data != null) {
                                    // The value returned for the uploaded map becomes mapImage,
                                    // which createPost sends.
                                    feed.mapImage = data.toString()
                                    createPost(countryId, cityId, countryName, cityName, type)
                                }
                            }
                        })
                    } else
                        rootView.findViewById<CardView>(R.id.cvUploadPost).visibility = View.GONE
                }
            })
        } else
            createPost(countryId, cityId, countryName, cityName, type)
    }

    /**
     * Recursive: each call shows progress plus percCount, uploads media[position] and calls itself
     * with position + 1 from the upload callback, so files go strictly one after another. position
     * == count ends the chain with createPost. A failed upload hides the card and stops without
     * posting; items without a local file are skipped.
     */
    fun uploadFileToAws(countryId: Int, cityId: String, position: Int, model: AwsCdnModel, countryName: String?, cityName: String?, progress: Int, percCount: Int, type: Int) {
        val media = feed.gallery
        val count = media!!.size
        var index = position
        var item: Int
        item = progress + percCount
        rootView.findViewById<TextView>(R.id.tvUpload).text = "$item%"
        rootView.findViewById<ProgressBar>(R.id.pbUpload).progress = item
        if (position == count) {
            rootView.findViewById<CardView>(R.id.cvUploadPost).visibility = View.GONE
            createPost(countryId, cityId, countryName, cityName, type)
        } else {
            val postMedia = media[position]
            if (postMedia.file != null) {
                UploadAWSFile.uploadFile(currActivity, postMedia.file!!, postMedia.mediaType, model, object : AWSResponseListener {
                    override fun onResponse(data: Any?) {
                        if (data != null) {
                            // The returned value is stored on the media item, and createPost sends
                            // it as that item's file field.
                            postMedia.media = data.toString()
                            index++
                            uploadFileToAws(countryId, cityId, index, model, countryName, cityName, item, percCount, type)
                        } else
                            rootView.findViewById<CardView>(R.id.cvUploadPost).visibility = View.GONE
                    }
                })
            } else {
                index++
                uploadFileToAws(countryId, cityId, index, model, countryName, cityName, item, percCount, type)
            }
        }
    }

    /**
     * Sends the post, then completes the local Feed from the response and the current user and
     * puts it at the top. Media become indexed form fields; e.g. one video with a thumb gives
     * media[0][media_type]=video, media[0][thumb] and media[0][file].
     */
    fun createPost(countryId: Int, cityId: String, countryName: String?, cityName: String?, type: Int) {
        val params = HashMap<String, String>()
        feed.gallery?.let {
            for ((i, item) in it.withIndex()) {
                // Any mediaType other than 0 is sent as video.
                params["media[$i][media_type]"] = if (item.mediaType == 0) "image" else "video"
                if (item.mediaThumb != null)
                    params["media[$i][thumb]"] = item.mediaThumb!!
                if (item.media != null)
                    params["media[$i][file]"] = item.media!!
            }
        }
        val tagIds = arrayListOf<Int>()
        feed.tagsIds?.let {
            for (obj in it)
                tagIds.add(obj.id)
        }

        // description and message_locale must be non-null and tagFriendIds castable to a list, or
        // this throws before any request is made.
        val postFeedCall = APIClient.getClientV2().createPost(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, feed.description!!, feed.checkInAttribute, feed.checkInAttributeId.toString(),
                feed.travelingFromAttribute, feed.travelingFromAttributeId, feed.travelingToAttribute, feed.travelingToAttributeId.toString(), countryId.toString(), cityId,
                tagIds, feed.tagFriendIds as ArrayList<Long>, params, feed.mapImage, type, feed.message_locale!!)

        APIClient.getResponse(postFeedCall, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val responseObject = JSONObject(response)
                        val dataObj = responseObject.optJSONObject("data")
                        // userDetails!! assumes a logged-in user, since the author fields of the
                        // new row come from it.
                        val userDetails = MyAppPreferences.getInstance(currActivity).userDetails!!
                        with(feed) {
                            id = dataObj.optString("id")
                            userId = userDetails.id
                            // this.countryId is the Feed's field; the bare countryId is the
                            // parameter, which also hides the fragment's field of the same name.
                            this.countryId = countryId.toString()
                            this.cityId = cityId
                            locale = MyAppSession.locale
                            publishDate = dataObj.optString("created_at")
                            postedImage = userDetails.profileImage
                            postedBy = userDetails.name
                            country = countryName
                            city = cityName
                        }
                        // Inserted at 0 to match the newest-first order; scrolling to 0 makes it
                        // visible.
                        feedList.add(0, feed)
                        adapter.notifyItemInserted(0)
                        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager?.scrollToPosition(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Loads the trending hashtags, rebuilds trendingHashTagID from them and then fetches tab 2
     * from scratch with those ids. An empty response keeps the previous hashTagList, so its ids
     * are used again.
     */
    private fun getHashTag() {
        isLoading = true
        val tagCall = APIClient.getClientV2().getHashTag(MyAppSession.locale, "", trendingOnly)

        APIClient.getResponse(tagCall, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                isLoading = false
                if (response != null) {
                    // page is 1 here, so the swipe spinner stops; getFeeds starts it again right
                    // after.
                    if (page == 1)
                        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    else
                        rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    isLoading = false
                    try {
                        val responseObject = JSONObject(response)
                        val itemList = Gson().fromJson<ArrayList<HashTag>>(responseObject.optString("data"), object : TypeToken<ArrayList<HashTag>>() {}.type)
                        if (itemList != null && itemList.size > 0) {
                            // hashTagList is replaced on every call, and trendingHashTagID is
                            // rebuilt from it each time.
                            hashTagList.clear()
                            hashTagList.addAll(itemList)
                        }
                        // Entries with a null or empty id are skipped.
                        trendingHashTagID.clear()
                        for (item in hashTagList) {
                            val hash = item.id
                            if (!hash.isNullOrEmpty())
                                trendingHashTagID.add(hash!!)
                        }
                        // Cleared so getFeeds loads a fresh first page; a null response never gets
                        // here and leaves the rows as they were.
                        feedList.clear()
                        getFeeds("oldest", false, 2, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }
}
