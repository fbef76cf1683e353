/*
 * Shows one feed comment with its replies, lets the signed-in user like or unlike that comment and
 * post replies, and keeps the counters current from socket events. onCreate reads the extras and
 * draws the header comment through setData, wires the click and keyboard listeners and the
 * RecyclerView adapter over commentList, loads the first page of replies, then registers
 * feedListener on the shared socket; onDestroy removes that listener. Like and unlike change the
 * comment at once, then call the API: success updates the liked ids stored in FeedActions
 * preferences and broadcasts "feed.receiver", while a null response undoes the change. New
 * replies, whether posted here or received from the socket, go in at index 0 of commentList, while
 * paged loads append at its end.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFeedComments
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.modal.Comments
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_comments_reply.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen for one comment thread; it also handles its own clicks as the View.OnClickListener.
 */
class CommentsReplyActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * True while a page request from getComments is pending, so that a tap on viewMore cannot
     * start a second, overlapping load.
     */
    private var isLoading: Boolean = false
    /**
     * The parent comment from the "comment" extra. Its isLiked, totalLikes and totalComments are
     * changed in place by the like, reply and socket code, and setData redraws the header from
     * them.
     */
    private lateinit var comment: Comments
    /**
     * Optional parent feed. It is used for the title, passed to the adapter, and has its counters
     * updated by socket events, but nothing here redraws it.
     */
    private var feed: Feed? = null
    /**
     * Replies in adapter order. The adapter holds this same list, so every change must be followed
     * by a matching notify call.
     */
    private var commentList: ArrayList<Comments> = ArrayList()
    private lateinit var feedId: String
    private lateinit var adapter: AdapterFeedComments
    /**
     * This activity, used as the Context inside callbacks and listeners.
     */
    private val currActivity: Activity = this
    /**
     * Read once when the activity object is built. The socket listener compares event user ids
     * against it to recognise the current user's own actions.
     */
    private val user: User? = MyAppPreferences.getInstance(currActivity).userDetails

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments_reply)

        // Order matters: getExtras must set feedId, feed and comment before setActions builds the
        // adapter from them and before getComments sends the request.
        getExtras()
        setActions()
        getComments()
        // Nothing is registered when there is no shared socket. If a socket exists but is
        // disconnected, it is connected here after the listener is attached.
        if (MyAppSession.mSocket != null) {
            MyAppSession.mSocket!!.on("socketEvent", feedListener)
            if (!MyAppSession.mSocket!!.connected()) {
                MyAppSession.mSocket!!.connect()
            }
        }
    }

    /**
     * The caller must supply the "feedId" and "comment" extras, as open does. "feed" may be
     * missing, in which case the title keeps its layout text.
     */
    private fun getExtras() {
        feedId = intent.getStringExtra("feedId")
        val f = intent.getSerializableExtra("feed")
        if (f != null) {
            feed = f as Feed
            // The title is the poster's name followed by the localized "post" and "reply" strings.
            findViewById<CircularBoldTextView>(R.id.tvTittle).text =
                "${feed!!.postedBy} ${getString(R.string.post)} ${getString(R.string.reply)}"
        }
        // setData runs only after comment is assigned, because it reads every header field from
        // it.
        comment = intent.getSerializableExtra("comment") as Comments
        setData()
    }

    private fun setActions() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.viewMore).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTotalLikes).setOnClickListener(this)
        // The Done label is registered with KEYCODE_ENTER as its action id, which is why the
        // listener below also accepts that value next to GO, SEARCH and DONE.
        findViewById<CircularBookRegularEditText>(R.id.etReply).setImeActionLabel(
            currActivity!!.getString(R.string.done), KeyEvent.KEYCODE_ENTER
        )
        findViewById<CircularBookRegularEditText>(R.id.etReply)
            .setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
                if (actionId == KeyEvent.KEYCODE_ENTER ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE
                ) {
                    // Blank input is ignored. The field is cleared right away, before the server
                    // answers, so if the request fails the text is not restored.
                    if (etReply.text.toString().isNotBlank()) {
                        replyComment(etReply.text.toString())
                        etReply.setText("")
                    }
                }
                // Returning false reports the action as not consumed, so the system's default
                // handling of it still runs.
                false
            })
        // The adapter gets the same commentList instance, so later additions only need a notify
        // call, not a new adapter.
        rvReplyComment.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFeedComments(currActivity, commentList, feedId, true, feed)
        rvReplyComment.adapter = adapter
    }

    /**
     * Redraws the header from comment and the stored user. A comment written by the current user
     * gets the highlighted gradient and white text, and ivOtherUser shows that user's profile
     * image. Other comments, or a signed-out state, get the default gradient and dark text. It is
     * called again after every local like change and after the current user's own like events.
     */
    fun setData() {
        val user1 = MyAppPreferences.getInstance(currActivity).getUserDetails()
        if (user1 != null) {
            if (user1.id == comment.userId) {
                llUserComments.setBackgroundResource(R.drawable.comment_by_user_gradient)
                tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
                tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorWhite))
                AppUtils.loadImageCrop(
                    AppUtils.setImagePath(user1.profileImage, "awsImage"),
                    ivOtherUser,
                    R.drawable.profile,
                    100,
                    100
                )
            } else {
                llUserComments.setBackgroundResource(R.drawable.comment_default_gradient)
                tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorTextDark))
                tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorText))
            }
        } else {
            llUserComments.setBackgroundResource(R.drawable.comment_default_gradient)
            tvCommentBy.setTextColor(ContextCompat.getColor(currActivity, R.color.colorTextDark))
            tvCommentDesc.setTextColor(ContextCompat.getColor(currActivity, R.color.colorText))
        }
        // With no stored user, the llComment section is hidden.
        if (user1 == null) {
            llComment.visibility = View.GONE
        }
        AppUtils.loadImageCrop(
            AppUtils.setImagePath(comment.postedImage, "awsImage"),
            ivUserProfile,
            R.drawable.profile,
            100,
            100
        )
        tvCommentBy.text = comment.postedBy
        tvCommentDesc.text = comment.description
        // createdAt arrives in the server UTC format and is reformatted for display.
        tvTime.text = AppUtils.convertDateFormat(
            comment.createdAt,
            AppUtils.serverUTCDateTimeFormat,
            AppUtils.displayDateTimeformat
        )
        // For example, totalLikes 3 shows as "3" followed by the localized likes word; tvReply is
        // built the same way from totalComments.
        tvTotalLikes.text = "${comment.totalLikes} ${currActivity!!.getString(R.string.likes)}"
        tvReply.text = "${comment.totalComments} ${currActivity!!.getString(R.string.reply)}"
        // Liked comments show their like count in red.
        if (comment.isLiked) {
            tvTotalLikes.setTextColor(ContextCompat.getColor(currActivity, R.color.colorRed))
        } else {
            tvTotalLikes.setTextColor(ContextCompat.getColor(currActivity, R.color.colorText))
        }
    }

    override fun onClick(v: View?) {
        // v is dereferenced directly: clicks only arrive from the views registered in setActions.
        when (v!!.id) {
            R.id.ivBack -> {
                currActivity.onBackPressed()
            }
            // The toggle is applied before the request is sent. For example, a liked comment with
            // 5 likes shows as unliked with 4 at once, and the callback reverts it to 5 if the
            // response is null.
            R.id.tvTotalLikes -> {
                if (comment.isLiked) {
                    comment.isLiked = false
                    comment.totalLikes -= 1
                    disLikeComment()
                } else {
                    comment.isLiked = true
                    comment.totalLikes += 1
                    likeComment()
                }
                setData()
            }
            // Taps are ignored while a page is still loading.
            R.id.viewMore -> if (!isLoading) getComments()
        }
    }

    /**
     * Loads the next page of replies. The first call sends an empty before value; later calls send
     * the createdAt of the last reply in commentList. Replies inserted at index 0 therefore do not
     * move this cursor.
     */
    private fun getComments() {
        isLoading = true
        val before: String = if (commentList.isEmpty()) {
            ""
        } else {
            commentList[commentList.size - 1].createdAt!!
        }
        val call = APIClient.getClientV2().getCommentReplies(
            MyAppSession.locale,
            "oldest",
            before,
            feedId,
            comment.id
        )
        // The boolean result of getResponse decides this: a false result clears isLoading here,
        // and otherwise the callback clears it.
        if (!APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    isLoading = false
                    if (response != null) {
                        try {
                            val responseOBJ = JSONObject(response.toString())
                            val comments = Gson().fromJson<ArrayList<Comments>>(
                                responseOBJ.optString("data"),
                                object : TypeToken<ArrayList<Comments>>() {}.type
                            )
                            if (comments != null) {
                                // isLiked on each loaded reply is set from the ids stored in
                                // FeedActions. It becomes false when no actions or no likes list
                                // are stored.
                                val feedActions = MyAppPreferences.getInstance(currActivity).getFeedActions()
                                for (item in comments) {
                                    item.isLiked = feedActions?.feedCommentsLikes?.contains(item.id) ?: false
                                }
                                commentList.addAll(comments)
                                adapter.notifyDataSetChanged()
                            }
                            // viewMore stays visible while fewer replies are loaded than the
                            // parent reports. For example, 20 loaded of 25 keeps it shown, and 25
                            // of 25 hides it.
                            if (commentList.size < comment.totalComments) {
                                viewMore.visibility = View.VISIBLE
                            } else {
                                viewMore.visibility = View.GONE
                            }
                        } catch (rce: Exception) {
                            rce.printStackTrace()
                        }
                    }
                }
            })
        ) isLoading = false
    }

    /**
     * Posts a reply to the parent comment. Unlike the other requests, it passes true as the fourth
     * argument of getResponse.
     */
    private fun replyComment(commentReply: String) {
        val call = APIClient.getClientV2().replyComment(
            MyAppSession.locale,
            MyAppSession.deviceId,
            MyAppSession.deviceType,
            feedId,
            comment.id,
            commentReply
        )
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val json = JSONObject(response)
                    val comments = Gson().fromJson<Comments>(
                        json.optString("data"),
                        Comments::class.java
                    )
                    if (comments != null) {
                        // The parent's reply count goes up by one, and the returned reply is given
                        // the stored user's id, name and image before it is placed at the top of
                        // the list.
                        comment.totalComments += 1
                        tvReply.text = "${comment.totalComments} ${getString(R.string.reply)}"
                        // This requires a stored user; the null check elsewhere in this class does
                        // not apply here.
                        val user1 = MyAppPreferences.getInstance(currActivity).userDetails!!
                        comments.userId = user1.id
                        comments.postedBy = user1.name
                        comments.postedImage = user1.profileImage
                        commentList.add(0, comments)
                        adapter.notifyItemInserted(0)
                        // Action 3 tells "feed.receiver" listeners the new reply total for this
                        // comment.
                        val intent = Intent("feed.receiver")
                        intent.putExtra("action", 3)
                        intent.putExtra("feedId", feedId)
                        intent.putExtra("commentId", comment.id)
                        intent.putExtra("totalComments", comment.totalComments)
                        currActivity.sendBroadcast(intent)
                    }
                }
            }
        })
    }

    /**
     * Sends the like request after onClick has already applied it locally. On success, the comment
     * id goes at the front of the stored likes list, creating FeedActions or the list if they are
     * missing. On a null response, the optimistic +1 is undone and the header is redrawn.
     */
    private fun likeComment() {
        val call = APIClient.getClientV2().likeComment(
            MyAppSession.locale,
            MyAppSession.deviceId,
            MyAppSession.deviceType,
            feedId,
            comment.id
        )
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val feedActions = MyAppPreferences.getInstance(currActivity).feedActions ?: FeedActions()
                    if (feedActions.feedCommentsLikes == null) {
                        feedActions.feedCommentsLikes = ArrayList()
                    }
                    (feedActions.feedCommentsLikes as ArrayList<String>).add(0, comment.id)
                    MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                    if (currActivity is CommentsReplyActivity) {
                        val intent = Intent("feed.receiver")
                        // Action 2 carries the like state and the new totalLikes, so
                        // "feed.receiver" listeners can update the same comment.
                        intent.putExtra("action", 2)
                        intent.putExtra("feedId", feedId)
                        intent.putExtra("commentId", comment.id)
                        intent.putExtra("likeAction", true)
                        intent.putExtra("totalLikes", comment.totalLikes)
                        currActivity.sendBroadcast(intent)
                    }
                } else {
                    comment.isLiked = false
                    comment.totalLikes -= 1
                    setData()
                }
            }
        })
    }

    /**
     * Sends the unlike request. On success it removes every stored copy of the comment id and
     * broadcasts; a null response restores the like. When no FeedActions or likes list is stored,
     * it returns early, so nothing is saved and nothing is broadcast.
     */
    private fun disLikeComment() {
        val call = APIClient.getClientV2().unlikeComment(
            MyAppSession.locale,
            MyAppSession.deviceId,
            MyAppSession.deviceType,
            feedId,
            comment.id
        )
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    val feedActions = MyAppPreferences.getInstance(currActivity).feedActions ?: return
                    if (feedActions.feedCommentsLikes == null) {
                        return
                    }
                    // removeIf needs API level 24 (N). Older devices use the iterator, and both
                    // paths drop all matching ids.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        (feedActions.feedCommentsLikes as ArrayList<String>).removeIf { it == comment.id }
                    } else {
                        val iterator = (feedActions.feedCommentsLikes as ArrayList<String>).iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next() == comment.id) {
                                iterator.remove()
                            }
                        }
                    }
                    MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                    if (currActivity is CommentsReplyActivity) {
                        val intent = Intent("feed.receiver")
                        intent.putExtra("action", 2)
                        intent.putExtra("feedId", feedId)
                        intent.putExtra("commentId", comment.id)
                        intent.putExtra("likeAction", false)
                        intent.putExtra("totalLikes", comment.totalLikes)
                        currActivity.sendBroadcast(intent)
                    }
                } else {
                    // Undoes the optimistic -1 from onClick.
                    comment.isLiked = true
                    comment.totalLikes += 1
                    setData()
                }
            }
        })
    }

    // Keeps feed and comment counters in sync with socket events for this feed
    private val feedListener = Emitter.Listener {
        try {
            // Only the first event argument is read, as a JSON string. With no arguments, obj
            // stays null and no branch below matches.
            val data: String? = if ((if (it.isEmpty()) true else false).not()) it[0]?.toString() else null

            val obj = data?.let { JSONObject(data) }
            val eventFeedId = obj?.optString("feed_id")
            // List, adapter and view changes are posted to the main thread. Exceptions thrown
            // inside this Runnable happen later and are not caught by the surrounding try.
            runOnUiThread(Runnable {
                when (obj?.optString("event")) {
                    "commented_feed" -> {
                        // Events caused by the current user are skipped here. Otherwise only the
                        // feed's comment count changes, and nothing on screen is redrawn.
                        val actionBy = obj.optLong("user_id")
                        if (user != null && actionBy == user!!.id) {
                            return@Runnable
                        }
                        if (eventFeedId == feedId) {
                            feed?.apply {
                                totalComments += 1
                            }
                        }
                    }
                    "replied_on_comment" -> {
                        // The current user's own replies are skipped, since replyComment has
                        // already added them. A reply on this comment from anyone else raises the
                        // count, for example from 4 to 5, and is inserted at the top.
                        val actionBy = obj.optLong("user_id")
                        if (user != null && actionBy == user!!.id) {
                            return@Runnable
                        }
                        if (eventFeedId == feedId) {
                            if (obj.optString("feed_comment_id") == comment.id) {
                                comment.totalComments += 1
                                tvReply.text =
                                    "${comment.totalComments} ${getString(R.string.reply)}"

                                // The event's "data" field is parsed as a Comments object and
                                // added without setting isLiked.
                                val comments = Gson().fromJson<Comments>(
                                    obj.optString("data"),
                                    Comments::class.java
                                )
                                commentList.add(0, comments)
                                adapter.notifyItemInserted(0)
                            }
                        }
                    }
                    "shared_feed" -> {
                        // The share total from the event replaces the feed's value instead of
                        // being incremented.
                        val totalShares = obj.optInt("total_shares")
                        if (eventFeedId == feedId) {
                            feed?.apply {
                                this.totalShares = totalShares
                            }
                        }
                    }
                    "liked_feed" -> {
                        // The like total is replaced for any user; isLiked on the feed is set only
                        // when the event's user is the current user.
                        val totalLikes = obj.optInt("total_likes")
                        val actionBy = obj.optLong("user_id")

                        if (eventFeedId == feedId) {
                            feed?.apply {
                                this.totalLikes = totalLikes
                                if (user != null && actionBy == user!!.id) {
                                    isLiked = true
                                }
                            }
                        }
                    }
                    "unliked_feed" -> {
                        // Mirrors liked_feed: the total is replaced, and only the current user's
                        // own unlike clears isLiked.
                        val totalLikes = obj.optInt("total_likes")
                        val actionBy = obj.optLong("user_id")

                        if (eventFeedId == feedId) {
                            feed?.apply {
                                this.totalLikes = totalLikes
                                if (user != null && actionBy == user!!.id) {
                                    isLiked = false
                                }
                            }
                        }
                    }
                    "liked_feed_comment" -> {
                        // The event can match the header comment, a loaded reply, or both, and
                        // each match is handled separately below.
                        if (eventFeedId == feedId) {
                            val feedCommentId = obj.optString("feed_comment_id")
                            val totalLikes = obj.optInt("total_likes")
                            val actionBy = obj.optLong("user_id")

                            // For the header, the like text is updated for any user. For the
                            // current user's own like, the header is redrawn and the id is stored,
                            // only if it is not already present.
                            if (feedCommentId == comment.id) {
                                comment.apply {
                                    this.totalLikes = totalLikes
                                    findViewById<TextView>(R.id.tvTotalLikes).text =
                                        "$totalLikes ${getString(R.string.likes)}"
                                    if (user != null && actionBy == user!!.id) {
                                        isLiked = true
                                        setData()
                                        val feedActions = MyAppPreferences.getInstance(currActivity).feedActions
                                            ?: FeedActions()
                                        if (feedActions.feedCommentsLikes == null) {
                                            feedActions.feedCommentsLikes = ArrayList()
                                        }
                                        if (feedActions.feedCommentsLikes!!.contains(feedCommentId).not()) {
                                            (feedActions.feedCommentsLikes as ArrayList<String>).add(0, feedCommentId)
                                            MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                                        }
                                    }
                                }
                            }
                            // Each loaded reply with this id takes the new total. The current
                            // user's own like also sets isLiked and stores the id, then only that
                            // row is refreshed.
                            commentList.forEachIndexed { i, item ->
                                if (item.id == feedCommentId) {
                                    item.apply {
                                        this.totalLikes = totalLikes
                                        if (user != null && actionBy == user!!.id) {
                                            isLiked = true
                                            val feedActions = MyAppPreferences.getInstance(currActivity).feedActions
                                                ?: FeedActions()
                                            if (feedActions.feedCommentsLikes == null) {
                                                feedActions.feedCommentsLikes = ArrayList()
                                            }
                                            if (feedActions.feedCommentsLikes!!.contains(feedCommentId).not()) {
                                                (feedActions.feedCommentsLikes as ArrayList<String>).add(0, feedCommentId)
                                                MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                                            }
                                        }
                                        adapter.notifyItemChanged(i)
                                    }
                                }
                            }
                        }
                    }
                    "unliked_feed_comment" -> {
                        // Mirrors the liked case, but clears isLiked and removes every stored copy
                        // of the id.
                        if (eventFeedId == feedId) {
                            val feedCommentId = obj.optString("feed_comment_id")
                            val totalLikes = obj.optInt("total_likes")
                            val actionBy = obj.optLong("user_id")

                            if (feedCommentId == comment.id) {
                                comment.apply {
                                    this.totalLikes = totalLikes
                                    findViewById<TextView>(R.id.tvTotalLikes).text =
                                        "$totalLikes ${getString(R.string.likes)}"

                                    if (user != null && actionBy == user!!.id) {
                                        isLiked = false
                                        setData()

                                        // Nothing is saved when no FeedActions or likes list is
                                        // stored.
                                        val feedActions = MyAppPreferences.getInstance(currActivity).getFeedActions()
                                        if (feedActions?.feedCommentsLikes != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                (feedActions.feedCommentsLikes as ArrayList<String>)
                                                    .removeIf { it == feedCommentId }
                                            } else {
                                                val iterator =
                                                    (feedActions.feedCommentsLikes as ArrayList<String>).iterator()
                                                while (iterator.hasNext()) {
                                                    if (iterator.next() == feedCommentId) {
                                                        iterator.remove()
                                                    }
                                                }
                                            }
                                            MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                                        }
                                    }
                                }
                            }
                            // Each matching reply takes the new total, and the current user's own
                            // unlike clears isLiked and the stored id before that row is
                            // refreshed.
                            commentList.forEachIndexed { i, item ->
                                if (item.id == feedCommentId) {
                                    item.apply {
                                        this.totalLikes = totalLikes
                                        if (user != null && actionBy == user!!.id) {
                                            isLiked = false
                                            val feedActions = MyAppPreferences.getInstance(currActivity).getFeedActions()
                                            if (feedActions?.feedCommentsLikes != null) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    (feedActions.feedCommentsLikes as ArrayList<String>)
                                                        .removeIf { it == feedCommentId }
                                                } else {
                                                    val iterator =
                                                        (feedActions.feedCommentsLikes as ArrayList<String>).iterator()
                                                    while (iterator.hasNext()) {
                                                        if (iterator.next() == feedCommentId) {
                                                            iterator.remove()
                                                        }
                                                    }
                                                }
                                                MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                                            }
                                        }
                                        adapter.notifyItemChanged(i)
                                    }
                                }
                            }
                        }
                    }
                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Only this screen's listener is removed; the shared socket is not disconnected here.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (MyAppSession.mSocket != null) {
            MyAppSession.mSocket!!.off("socketEvent", feedListener)
        }
    }

    companion object {
        /**
         * Starts the screen with the extras that getExtras reads. feed may be null, and the
         * "comment" extra is required. It plays a slide transition.
         */
        fun open(currActivity: Activity, feedId: String, feed: Feed?, comment: Comments) {
            val intent = Intent(currActivity, CommentsReplyActivity::class.java)
            intent.putExtra("feedId", feedId)
            intent.putExtra("feed", feed)
            intent.putExtra("comment", comment)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
}
