/*
 * Applies one real-time feed event to the open FeedDetailsActivity, choosing a branch by the JSON
 * "event" field. Share, like and comment-like totals are copied from the event when its feed id
 * matches the screen's feed. When the event's user_id is the signed-in user, the liked feed and
 * comment ids kept in MyAppPreferences' FeedActions are also updated. New comments and replies
 * made by the signed-in user are skipped. Comment rows are refreshed by their position in
 * commentList.
 */
package app.wm.chinatravel.activities

import android.os.Build
import android.widget.ImageView
import android.widget.TextView
import app.wm.chinatravel.R
import app.wm.chinatravel.modal.Comments
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.utils.MyAppPreferences
import com.google.gson.Gson
import java.util.function.Predicate
import org.json.JSONObject

/**
 * feedId is the event's feed_id, not the screen's own id, and each branch compares it with
 * listener.activity.feedId.
 */
class FeedEventRunnable(private val listener: FeedEventListener, private val jsonObject: JSONObject, private val feedId : String) : Runnable{
    override fun run() {
        when (jsonObject.optString("event")) {
            "shared_feed" -> {
                // The event carries the new total, so it is assigned rather than incremented; an
                // absent total_shares reads as 0.
                val totalShares = jsonObject.optInt("total_shares")
                if (feedId == listener.activity.feedId) {
                    // feed?. skips the model when it is not loaded, but the text view is still
                    // updated.
                    listener.activity.feed?.totalShares = totalShares
                    listener.activity.findViewById<TextView>(R.id.tvTotalShares).text =
                        "${totalShares} ${listener.activity.currActivity.getString(R.string.shares)}"
                }
            }
            "liked_feed" -> {
                val totalLikes = jsonObject.optInt("total_likes")
                val likedUserId = jsonObject.optLong("user_id")
                if (feedId == listener.activity.feedId) {
                    listener.activity.feed?.totalLikes = totalLikes
                    listener.activity.findViewById<TextView>(R.id.tvTotalLikes).text =
                        "$totalLikes ${listener.activity.currActivity.getString(R.string.likes)}"
                    // Only the signed-in user's own like changes the icon and stored ids; likes by
                    // other users change only the count.
                    if (listener.activity.user != null && likedUserId == listener.activity.user!!.id) {
                        listener.activity.feed?.isLiked = true
                        listener.activity.findViewById<ImageView>(R.id.btnLikes)
                            .setImageResource(R.drawable.iv_like)
                        // If there are no stored actions or no like list, an empty one is created,
                        // so the first like always has a list to go into.
                        val feedActions =
                            MyAppPreferences.getInstance(listener.activity.currActivity).feedActions
                                ?: FeedActions()
                        if (feedActions.feedLikes == null) {
                            feedActions.feedLikes = ArrayList()
                        }
                        // The contains check keeps ids unique. New ids go to the front, so [a,b]
                        // plus c gives [c,a,b]. Nothing is saved when the id is already there.
                        if (!(feedActions.feedLikes as ArrayList<String>).contains(feedId)) {
                            (feedActions.feedLikes as ArrayList<String>).add(0, feedId)
                            MyAppPreferences.getInstance(listener.activity.currActivity)
                                .saveFeedActions(feedActions)
                        }
                    }
                }
            }
            "unliked_feed" -> {
                val totalLikes = jsonObject.optInt("total_likes")
                val likedUserId = jsonObject.optLong("user_id")
                if (feedId == listener.activity.feedId) {
                    // The count is synced the same way as in liked_feed. The icon switches to
                    // iv_dislike only for the signed-in user.
                    listener.activity.feed?.totalLikes = totalLikes
                    listener.activity.findViewById<TextView>(R.id.tvTotalLikes).text =
                        "$totalLikes ${listener.activity.currActivity.getString(R.string.likes)}"
                    if (listener.activity.user != null && likedUserId == listener.activity.user!!.id) {
                        listener.activity.feed?.isLiked = false
                        listener.activity.findViewById<ImageView>(R.id.btnLikes)
                            .setImageResource(R.drawable.iv_dislike)
                        val feedActions =
                            MyAppPreferences.getInstance(listener.activity.currActivity).feedActions
                        // Unlike the liked branch, nothing is created here. With no stored list
                        // there is nothing to remove, so nothing is saved.
                        if (feedActions?.feedLikes != null) {
                            // removeIf needs API 24. On older devices the loop removes every equal
                            // entry, so [x,y,x] minus x gives [y].
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                (feedActions.feedLikes as ArrayList<String>).removeIf(object : Predicate<String> {
                                    override fun test(model: String): Boolean {
                                        return model == feedId
                                    }
                                })
                            } else {
                                // Iterate over a copy so removing from the list is safe
                                for (model in (feedActions.feedLikes as ArrayList<String>).toList()) {
                                    if (model == feedId) {
                                        (feedActions.feedLikes as ArrayList<String>).remove(model)
                                    }
                                }
                            }
                            MyAppPreferences.getInstance(listener.activity.currActivity)
                                .saveFeedActions(feedActions)
                        }
                    }
                }
            }
            "liked_feed_comment" -> {
                // The whole comment list is scanned by id. Every matching row gets the total from
                // the event and is redrawn at its own index.
                if (feedId == listener.activity.feedId) {
                    val comment_id = jsonObject.optString("feed_comment_id")
                    val total_likes = jsonObject.optInt("total_likes")
                    val likedUserId = jsonObject.optLong("user_id")
                    for (i in 0 until listener.activity.commentList.size) {
                        val model = listener.activity.commentList[i]
                        if (model.id == comment_id) {
                            model.totalLikes = total_likes
                            // Only the signed-in user's own like sets isLiked and stores the
                            // comment id. Other users' likes change only totalLikes.
                            if (listener.activity.user != null && likedUserId == listener.activity.user!!.id) {
                                model.isLiked = true
                                val feedActions =
                                    MyAppPreferences.getInstance(listener.activity.currActivity).feedActions
                                        ?: FeedActions()
                                // This follows the feed-like pattern but uses feedCommentsLikes:
                                // the list is created if missing, kept free of duplicates, and new
                                // ids go to the front.
                                if (feedActions.feedCommentsLikes == null) {
                                    feedActions.feedCommentsLikes = ArrayList()
                                }
                                if (!(feedActions.feedCommentsLikes as ArrayList<String>).contains(comment_id)) {
                                    (feedActions.feedCommentsLikes as ArrayList<String>).add(0, comment_id)
                                    MyAppPreferences.getInstance(listener.activity.currActivity)
                                        .saveFeedActions(feedActions)
                                }
                            }
                            // This runs for every matching row, whether or not the liker is the
                            // signed-in user, so the new count is always shown.
                            listener.activity.adapter.notifyItemChanged(i)
                        }
                    }
                }
            }
            "unliked_feed_comment" -> {
                if (feedId == listener.activity.feedId) {
                    val comment_id = jsonObject.optString("feed_comment_id")
                    val total_likes = jsonObject.optInt("total_likes")
                    val likedUserId = jsonObject.optLong("user_id")
                    for (i in 0 until listener.activity.commentList.size) {
                        val model = listener.activity.commentList[i]
                        if (model.id == comment_id) {
                            model.totalLikes = total_likes
                            if (listener.activity.user != null && likedUserId == listener.activity.user!!.id) {
                                model.isLiked = false
                                val feedActions =
                                    MyAppPreferences.getInstance(listener.activity.currActivity).feedActions
                                // Without stored actions or a comment-like list there is nothing
                                // to remove, and no save happens.
                                if (feedActions != null && feedActions.feedCommentsLikes != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        (feedActions.feedCommentsLikes as ArrayList<String>).removeIf(object :
                                            Predicate<String> {
                                            override fun test(model: String): Boolean {
                                                return model == comment_id
                                            }
                                        })
                                    } else {
                                        // Iterate over a copy so removing from the list is safe
                                        for (commentId in (feedActions.feedCommentsLikes as ArrayList<String>).toList()) {
                                            if (commentId == comment_id) {
                                                (feedActions.feedCommentsLikes as ArrayList<String>).remove(commentId)
                                            }
                                        }
                                    }
                                    MyAppPreferences.getInstance(listener.activity.currActivity)
                                        .saveFeedActions(feedActions)
                                }
                            }
                            // The row is redrawn even when only the count changed.
                            listener.activity.adapter.notifyItemChanged(i)
                        }
                    }
                }
            }
            "commented_feed" -> {
                val commentedUserId = jsonObject.optLong("user_id")
                // Comments by the signed-in user and events for other feeds both return early,
                // before any count or list change.
                if (listener.activity.user != null && commentedUserId == listener.activity.user!!.id) return
                if (feedId != listener.activity.feedId) return
                // The comment count is raised only when feed is loaded, but the comment below is
                // inserted either way.
                if (listener.activity.feed != null) {
                    listener.activity.feed!!.totalComments += 1
                    listener.activity.findViewById<TextView>(R.id.tvTotalComments).text =
                        "${listener.activity.feed!!.totalComments} ${listener.activity.currActivity.getString(
                            R.string.comments
                        )}"
                }
                // The "data" field holds the comment as a JSON string and is parsed straight into
                // a Comments model.
                val comment =
                    Gson().fromJson(
                        jsonObject.optString("data"),
                        Comments::class.java
                    )
                // The comment is inserted at index 0 so the newest sits at the top.
                // notifyItemInserted(0) has to follow the add so the adapter sees the new size.
                listener.activity.commentList.add(0, comment)
                listener.activity.adapter.notifyItemInserted(0)
            }
            "replied_on_comment" -> {
                val commentedUserId = jsonObject.optLong("user_id")
                if (listener.activity.user != null && commentedUserId == listener.activity.user!!.id) return
                if (feedId != listener.activity.feedId) return
                // feed_comment_id names the parent comment. Its reply count is raised locally by
                // one rather than taken from a server total, so 4 becomes 5.
                val comment_id = jsonObject.optString("feed_comment_id")
                for (i in 0 until listener.activity.commentList.size) {
                    val model = listener.activity.commentList[i]
                    if (model.id == comment_id) {
                        model.totalComments += 1
                        listener.activity.adapter.notifyItemChanged(i)
                    }
                }
            }
        }
    }
}
