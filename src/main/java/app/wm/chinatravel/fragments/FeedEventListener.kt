/*
 * Reacts to feed events pushed as JSON through a socket emitter and keeps the feed screen in sync.
 * Each payload is parsed where it arrives. The work is then posted to the UI thread, where the
 * "event" field picks a branch that edits matching entries in fragment.feedList and then notifies
 * fragment.adapter about those positions. Likes and unlikes made by the signed-in user also update
 * the FeedActions list kept in MyAppPreferences, so the liked state is stored outside the
 * on-screen list. Feed entries are matched by comparing the payload's feed_id string with feed.id.
 */
package app.wm.chinatravel.fragments

import android.os.Build
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.utils.MyAppPreferences
import com.github.nkzawa.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the fragment so it can read its user, feedList, adapter and currActivity each time an
 * event arrives.
 */
class FeedEventListener(
    private val fragment: FeedsFragment,
) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        try {
            // Only the first emitter argument is used, through its toString(). A call with no
            // arguments, or with a null first argument, does nothing.
            val json = if (args.isNotEmpty() && args[0] != null) args[0].toString() else null
            if (json != null) {
                val jsonObject = JSONObject(json)
                val feedId = jsonObject.optString("feed_id")
                // Posting to the UI thread means changes to feedList and the adapter notifications
                // happen on the thread that draws the list.
                fragment.currActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        when (jsonObject.optString("event")) {
                            "commented_feed" -> {
                                val userId = jsonObject.optLong("user_id")
                                // An event whose user_id equals the signed-in user's id leaves the
                                // count alone. Any other user adds one to each matching feed, so a
                                // count of 4 becomes 5.
                                if (fragment.user != null && userId == fragment.user!!.id) {
                                    //ignore
                                } else {
                                    // The loop has no break, so every entry carrying this id is
                                    // updated and notified.
                                    for (index in fragment.feedList.indices) {
                                        val feed = fragment.feedList[index]
                                        if (feed.id == feedId) {
                                            feed.totalComments = feed.totalComments + 1
                                            fragment.adapter.notifyItemChanged(index)
                                        }
                                    }
                                }
                            }
                            "replied_on_comment" -> {

                            }
                            "unliked_feed_comment" -> {

                            }
                            "liked_feed_comment" -> {

                            }
                            "liked_feed" -> {
                                // The server's total replaces the local count instead of being
                                // added to it. org.json's optInt gives 0 when the key is missing.
                                val totalLikes = jsonObject.optInt("total_likes")
                                val likedUserId = jsonObject.optLong("user_id")
                                for (index in fragment.feedList.indices) {
                                    val feed = fragment.feedList[index]
                                    if (feed.id == feedId) {
                                        feed.totalLikes = totalLikes
                                        // Only a like by the signed-in user sets isLiked and is
                                        // recorded in the saved FeedActions. Likes by others
                                        // change only the count.
                                        if (fragment.user != null && likedUserId == fragment.user!!.id) {
                                            feed.isLiked = true
                                            var actions =
                                                MyAppPreferences.getInstance(fragment.currActivity).feedActions
                                            if (actions == null) {
                                                actions = FeedActions()
                                            }
                                            if (actions.feedLikes == null) {
                                                actions.feedLikes = ArrayList()
                                            }
                                            //check is feed already saved in the list or not
                                            if (!(actions.feedLikes as ArrayList<String>).contains(feedId)) {
                                                (actions.feedLikes as ArrayList<String>).add(0, feedId)
                                                MyAppPreferences.getInstance(fragment.currActivity)
                                                    .saveFeedActions(actions!!)
                                            }
                                        }
                                        fragment.adapter.notifyItemChanged(index)
                                    }
                                }
                            }
                            "shared_feed" -> {
                                val totalShares = jsonObject.optInt("total_shares")
                                for (index in fragment.feedList.indices) {
                                    val feed = fragment.feedList[index]
                                    if (feed.id == feedId) {
                                        feed.totalShares = totalShares
                                        fragment.adapter.notifyItemChanged(index)
                                    }
                                }
                            }
                            "unliked_feed" -> {
                                // Mirrors the like branch: the total is replaced, and only the
                                // signed-in user's unlike clears isLiked and touches the saved
                                // list.
                                val totalLikes = jsonObject.optInt("total_likes")
                                val likedUserId = jsonObject.optLong("user_id")
                                for (index in fragment.feedList.indices) {
                                    val feed = fragment.feedList[index]
                                    if (feed.id == feedId) {
                                        feed.totalLikes = totalLikes
                                        if (fragment.user != null && likedUserId == fragment.user!!.id) {
                                            feed.isLiked = false
                                            val actions =
                                                MyAppPreferences.getInstance(fragment.currActivity)
                                                    .feedActions
                                            // If nothing is stored yet, there is nothing to remove
                                            // and nothing is saved.
                                            if (actions != null && actions.feedLikes != null) {
                                                // removeIf needs API level 24 (N). Older devices get
                                                // the same result from an explicit iterator, which
                                                // removes every occurrence of the id.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    (actions.feedLikes as ArrayList<String>).removeIf { model -> model == feedId }
                                                } else {
                                                    val iterator = (actions.feedLikes as ArrayList<String>).iterator()
                                                    while (iterator.hasNext()) {
                                                        if (iterator.next() == feedId) {
                                                            iterator.remove()
                                                        }
                                                    }
                                                }
                                                // The actions are written back even when no entry
                                                // matched.
                                                MyAppPreferences.getInstance(fragment.currActivity)
                                                    .saveFeedActions(actions)
                                            }
                                        }
                                        fragment.adapter.notifyItemChanged(index)
                                    }
                                }
                            }
                            else -> {
                                // walk backwards so removals don't shift the indices still to visit
                                for (index in fragment.feedList.size - 1 downTo 0) {
                                    // Any event string not handled above deletes every feed with
                                    // this id. Each deletion is reported at its own index so the
                                    // adapter stays aligned with the list.
                                    if (feedId == fragment.feedList[index].id) {
                                        fragment.feedList.removeAt(index)
                                        fragment.adapter.notifyItemRemoved(index)
                                    }
                                }
                            }
                        }
                    }
                })
            }
        } catch (e: JSONException) {
            // Only parsing the payload is covered here. The posted Runnable runs later on the UI
            // thread, outside this try.
            e.printStackTrace()
        }
    }
}
