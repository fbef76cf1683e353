/*
 * Shows the comment thread of one feed post and keeps it current. The post id and optional post
 * come from the intent, a first page is loaded, older pages load on scroll and pull-to-refresh
 * fetches newer ones. Posting a comment prepends it and sends a "feed.receiver" broadcast, while a
 * registered receiver and a socket listener apply like, reply, share and comment changes made
 * elsewhere. All paths share commentList with the adapter and follow each change with an adapter
 * notification. The receiver and socket listener are attached in onCreate and detached in
 * onDestroy.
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
import app.wm.chinatravel.adapters.AdapterFeedComments
import app.wm.chinatravel.modal.Comments
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_comments.*

import org.json.JSONException
import org.json.JSONObject

class FeedCommentsActivity : LocalizeActivity(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set true when getComments starts and false when its response arrives or no request is sent;
     * the load-more callback skips paging while it is true, but onRefresh does not check it.
     */
    private var isLoading = false
    /**
     * Key for every API call, and the filter that decides whether a broadcast or socket event
     * belongs to this screen.
     */
    private lateinit var feedId: String
    val currActivity: Activity = this
    internal lateinit var adapter: AdapterFeedComments
    /**
     * Same list instance the adapter displays: newer comments are inserted at index 0 and older
     * pages appended at the end, so any change here needs an adapter notification.
     */
    private var commentList = ArrayList<Comments>()
    /**
     * Read once when the activity object is built; socket handlers compare an event's user_id with
     * its id to tell the current user's actions from other users'.
     */
    private val user: User? = MyAppPreferences.getInstance(currActivity).userDetails
    /**
     * Null when the intent carries no "feed" extra; otherwise its counters are changed in place by
     * posting and by socket events.
     */
    private var feed: Feed? = null
    private lateinit var feedReceiver: BroadcastReceiver


    /**
     * The order matters: getExtras sets feedId and feed before setActions builds the adapter with
     * them, and setActions must create the adapter and refresh listener before getComments uses
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        getExtras()
        setActions()
        getComments("oldest", false)
        setLoadMoreListener()
        initReceiver()
        // Without a socket the screen still works but gets no live updates; an existing socket is
        // connected only if it is not already.
        if (MyAppSession.mSocket != null) {
            MyAppSession.mSocket!!.run {
                on("socketEvent", feedListener)
                if (!connected()) connect()
            }

        }
    }

    private fun getExtras() {
        feedId = intent.getStringExtra("feedId")
        val f = intent.getSerializableExtra("feed")
        // The title is set only when a Feed was passed; otherwise it keeps its layout text.
        if (f != null) {
            feed = f as Feed
            tvTittle.text = "${feed!!.postedBy} ${getString(R.string.post)} ${getString(R.string.comments)}"
        }
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        btn_send.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        // Users without auto login cannot post, so the comment input card is hidden.
        if (!MyAppPreferences.getInstance(currActivity).isAutoLogin) {
            cvComment.visibility = View.GONE
        }
        recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFeedComments(currActivity, commentList, feedId, false,feed)
        recycler.adapter = adapter
    }

    /**
     * Blank or whitespace-only input is ignored; the field is cleared right away, before the
     * server responds.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_send -> {
                if (!etComment.text.toString().isBlank()) {
                    postComment(etComment.text.toString())
                    etComment.setText("")
                }
            }

            R.id.ivBack -> {
                currActivity.onBackPressed()
            }
        }

    }

    /**
     * Paging uses the createdAt of the list ends as a cursor. Example: with comments A at the top
     * and Z at the bottom, scrolling sends "oldest" with Z's createdAt and refresh sends "newest"
     * with A's; an empty list sends "" for either order.
     */
    private fun getComments(order: String, isScrolling: Boolean) {
        // The swipe spinner is used for the first load and for refresh, and the load_more view for
        // scroll paging; both completion paths below undo the same choice.
        if (!isScrolling) refresh.isRefreshing = true else load_more.visibility = View.VISIBLE
        isLoading = true
        val lastFeedId = if (commentList.isEmpty()) "" else if (order == "oldest") commentList[commentList.size - 1].createdAt!! else commentList[0].createdAt!!
        APIClient.getClientV2().getFeedComments(MyAppSession.locale, order, lastFeedId, feedId).run {
            val isInternetOn = APIClient.getResponse(this, currActivity, null, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (!isScrolling) refresh.isRefreshing = false else load_more.visibility = View.GONE
                    isLoading = false
                    response?.let {
                        try {
                            val jsonObject = JSONObject(it)
                            val type = object : TypeToken<ArrayList<Comments>>() {
                            }.type
                            // The comments are parsed from the "data" field; when it is absent
                            // optString gives "", Gson returns null and the let block is skipped.
                            val models = Gson().fromJson<ArrayList<Comments>>(jsonObject.optString("data"), type)
                            models?.let { feed ->
                                val feedActions = MyAppPreferences.getInstance(currActivity).feedActions
                                for (model in feed) {
                                    // Liked state comes only from the locally saved liked-comment
                                    // ids; if no FeedActions is stored, every comment shows as not
                                    // liked.
                                    model.isLiked = feedActions?.feedCommentsLikes?.contains(model.id) == true
                                }
                                // A "newest" page is inserted at the top as a block, keeping its
                                // own order, while other pages are appended.
                                if (order == "newest") commentList.addAll(0, feed) else commentList.addAll(feed)
                            }
                            // Insert positions vary by order, so the whole list is redrawn.
                            adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
            // No request was made, so the loading indicators are reset here
            if (!isInternetOn) {
                if (!isScrolling) refresh.isRefreshing = false else load_more.visibility = View.GONE
                isLoading = false
            }
        }
    }


    /**
     * The load-more callback always asks for "oldest", so scrolling down extends the list past its
     * last item.
     */
    private fun setLoadMoreListener() {
        val layoutManager = recycler.layoutManager as LinearLayoutManager
        recycler.setOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading)
                    getComments("oldest", true)
            }
        })
    }

    /**
     * Refresh fetches comments newer than the current top item rather than reloading the list.
     */
    override fun onRefresh() {
        getComments("newest", false)
    }

    companion object {
        /**
         * The feed may be null; the activity then shows no built title and keeps no post counters.
         */
        fun open(currActivity: Activity, feedId: String,feed:Feed?) {
            val intent = Intent(currActivity, FeedCommentsActivity::class.java)
            intent.putExtra("feedId", feedId)
            intent.putExtra("feed", feed)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    /**
     * The second argument to getResponse is true here and false in getComments; the comment text
     * has already been cleared by onClick.
     */
    private fun postComment(comment: String) {
        APIClient.getClientV2().postFeedComment(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, feedId, comment).run {
            APIClient.getResponse(this, currActivity, null, true, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    response?.let {
                        val jsonObject = JSONObject(it)
                        val c = Gson().fromJson(jsonObject.optString("data"), Comments::class.java)
                        c?.let { c ->
                            feed?.let { it.totalComments += 1 }
                            // User details are read again here rather than taken from the user
                            // field, and must exist or this line throws.
                            val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                            c.userId = user.id
                            c.postedBy = user.name
                            c.postedImage = user.profileImage
                            // The new comment goes to the top and only that row is redrawn.
                            commentList.add(0, c)
                            adapter.notifyItemInserted(0)
                            val intent = Intent("feed.receiver")
                            intent.putExtra("action", 1)
                            intent.putExtra("feedId", feedId)
                            intent.putExtra("comment", c)
                            // With no feed the count falls back to the list size; for example four
                            // comments after the insert send 4.
                            intent.putExtra("totalComments",feed?.totalComments ?: commentList.size)
                            sendBroadcast(intent)
                        }
                    }
                }
            })
        }
    }


    /**
     * Action 2 updates a comment's like count and liked flag and action 3 its reply count, both
     * only for this feedId; any other action, including the action 1 this screen sends itself, is
     * ignored, as is a missing action, which reads as 0.
     */
    private fun initReceiver() {
        feedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getIntExtra("action", 0)) {
                    2 -> {
                        if (intent.getStringExtra("feedId") == feedId) {
                            val commentId = intent.getStringExtra("commentId")
                            val count = intent.getIntExtra("totalLikes", 0)
                            // The loop does not stop at the first match, so every entry with that
                            // id is updated.
                            commentList.forEachIndexed { i, comments ->
                                if (comments.id == commentId) {
                                    comments.totalLikes = count
                                    comments.isLiked = intent.getBooleanExtra("likeAction", false)
                                    adapter.notifyItemChanged(i)
                                }
                            }
                        }
                    }
                    3-> {
                        if (intent.getStringExtra("feedId") == feedId) {
                            val commentId = intent.getStringExtra("commentId")
                            val count = intent.getIntExtra("totalComments", 0)
                            commentList.forEachIndexed { i, comments ->
                                if (comments.id == commentId) {
                                    comments.totalComments = count
                                    adapter.notifyItemChanged(i)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Listens on the same action string that postComment broadcasts.
        registerReceiver(feedReceiver, IntentFilter("feed.receiver"))
    }

    /**
     * The receiver and socket listener are removed, but the socket itself is left connected.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(feedReceiver)
        MyAppSession.mSocket?.run {
            off("socketEvent", feedListener)
        }
    }


    /**
     * Handles server push events whose first argument is a JSON object with "event" and "feed_id".
     * Events without arguments are ignored, and UI work runs on the UI thread because the adapter
     * and its list must not be changed from the socket thread.
     */
    private val feedListener = Emitter.Listener {
        try {
            (if (it.isEmpty()) null else it[0]?.toString())?.let { data ->
                val jsonObject = org.json.JSONObject(data)
                // optString gives "" when the field is missing, which does not match a real
                // feedId.
                val feed_id = jsonObject.optString("feed_id")
                runOnUiThread {
                    when (jsonObject.optString("event")) {
                        "unliked_feed_comment" -> {
                            if (feed_id == feedId) {
                                val commentId = jsonObject.optString("feed_comment_id")
                                val totalLikesCount = jsonObject.optInt("total_likes")
                                // optLong gives 0 when user_id is missing, so such events are
                                // treated as coming from another user.
                                val userId = jsonObject.optLong("user_id")
                                commentList.forEachIndexed { i, comments ->
                                    if (comments.id == commentId) {
                                        comments.totalLikes = totalLikesCount
                                        // Every unlike updates the count, but only the current
                                        // user's own unlike clears isLiked and removes the id from
                                        // the saved liked list.
                                        if(user!=null && userId ==user.id){
                                            comments.isLiked = false
                                            val feedActions = MyAppPreferences.getInstance(currActivity).feedActions
                                            if (feedActions!=null && feedActions.feedCommentsLikes!=null){
                                                // removeIf exists only from API 24, so older devices
                                                // use Kotlin's removeAll with the same predicate.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    (feedActions.feedCommentsLikes as ArrayList<String>).removeIf { model -> model == commentId }
                                                }else{
                                                    (feedActions.feedCommentsLikes as ArrayList<String>).removeAll { like -> like == commentId }
                                                }
                                                // Saving keeps later loads consistent, since
                                                // getComments rebuilds isLiked from this saved list.
                                                MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                                            }
                                        }
                                        adapter.notifyItemChanged(i)
                                    }
                                }}}
                        "liked_feed_comment" ->{
                        if (feed_id == feedId) {
                            val commentId = jsonObject.optString("feed_comment_id")
                            val totalLikesCount = jsonObject.optInt("total_likes")
                            val userId = jsonObject.optLong("user_id")
                            commentList.forEachIndexed { i, comments ->
                                if (comments.id == commentId) {
                                    comments.totalLikes = totalLikesCount
                                    if(user!=null && userId ==user.id){
                                        comments.isLiked = true
                                        var feedActions = MyAppPreferences.getInstance(currActivity).feedActions
                                        // The stored actions and their list are created when
                                        // missing. The id is added at the front only if absent, so
                                        // no duplicates occur, and the actions are saved only when
                                        // an id is added.
                                        if (feedActions == null) feedActions = FeedActions()
                                        if (feedActions.feedCommentsLikes == null) feedActions.feedCommentsLikes = ArrayList()
                                        if (!(feedActions.feedCommentsLikes as ArrayList<String>).contains(commentId)) {
                                            (feedActions.feedCommentsLikes as ArrayList<String>).add(0, commentId)
                                            MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                                        }
                                    }
                                    adapter.notifyItemChanged(i)
                                }
                            }
                        }
                        }
                        "liked_feed" ->{
                            val totalLikesCount = jsonObject.optInt("total_likes")
                            val userId = jsonObject.optLong("user_id")
                            if (feed_id == feedId) {
                                // Feed-level like counts change only on the feed object; no
                                // adapter notification follows.
                                feed?.totalLikes =totalLikesCount
                                if(user!=null && userId ==user.id)
                                    feed?.isLiked =true
                            }
                        }
                        "unliked_feed" ->{
                            val totalLikesCount = jsonObject.optInt("total_likes")
                            val userId = jsonObject.optLong("user_id")
                            if (feed_id == feedId) {
                                feed?.totalLikes =totalLikesCount
                                if(user!=null && userId ==user.id)
                                    feed?.isLiked =false
                            }
                        }
                        "replied_on_comment" ->{
                            val userId = jsonObject.optLong("user_id")
                            // Replies by the current user are skipped; for other users each
                            // matching comment gains one reply.
                            if (!(user != null && userId == user.id)) {
                                if (feed_id == feedId) {
                                    val commentId = jsonObject.optString("feed_comment_id")
                                    commentList.forEachIndexed { i, comments ->
                                        if (comments.id == commentId) {
                                            comments.totalComments++
                                            adapter.notifyItemChanged(i)
                                        }
                                    }
                                }
                            }
                        }
                        "shared_feed" ->{
                            // Like the feed like events, a share only updates the feed object's
                            // counter.
                            val totalSharesCount = jsonObject.optInt("total_shares")
                            if (feed_id == feedId)
                                feed?.totalShares =totalSharesCount
                        }
                        "commented_feed" -> {
                            val userId = jsonObject.optLong("user_id")
                            // Comments by the current user are skipped because postComment already
                            // inserted them, so adding them here would duplicate them.
                            if (!(user != null && userId == user.id)) {
                                if (feed_id == feedId) {
                                    feed?.run {
                                        totalComments += 1
                                    }
                                    val data = Gson().fromJson(jsonObject.optString("data"), Comments::class.java)
                                    commentList.add(0, data)
                                    adapter.notifyItemInserted(0)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
