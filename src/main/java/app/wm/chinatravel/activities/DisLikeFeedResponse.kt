/*
 * Handles the server reply for the feed shown in FeedDetailsActivity. On a non-null reply, it
 * removes that feed id from the stored like list and saves the list. It then broadcasts
 * "feed.receiver" so other listeners can update. On a null reply, it marks the feed liked again,
 * adds one to the like count and redraws the count text and the like icon.
 */
package app.wm.chinatravel.activities

import android.content.Intent
import android.os.Build
import android.widget.ImageView
import android.widget.TextView
import app.wm.chinatravel.R
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences

class DisLikeFeedResponse(val activity: FeedDetailsActivity) : RetrofitResponse {
    override fun onResponse(response: String?) {
        if (response != null) {
            val feedActions = MyAppPreferences.getInstance(activity.currActivity).feedActions
            // If there are no stored actions or no like list, the method returns early. In that
            // case nothing is saved and no broadcast is sent.
            feedActions ?: return
            feedActions.feedLikes ?: return
            // removeIf exists only from API 24 (N). Older devices use the copy-and-remove loop,
            // which removes every entry equal to feedId, so [a,b,a] minus a gives [b].
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                (feedActions.feedLikes as ArrayList<String>).removeIf(DisLikeFeedPredicate(this))
            } else {
                // Iterate over a copy so removing from the list is safe
                for (model in (feedActions.feedLikes as ArrayList<String>).toList()) {
                    if (model == activity.feedId) {
                        (feedActions.feedLikes as ArrayList<String>).remove(model)
                    }
                }
            }
            MyAppPreferences.getInstance(activity.currActivity).saveFeedActions(feedActions)
            // Receivers get action 0, the feed id, likeAction false and the current like count.
            // They read these extras by the same keys.
            val intent = Intent("feed.receiver")
            intent.putExtra("action", 0)
            intent.putExtra("feedId", activity.feedId)
            intent.putExtra("likeAction", false)
            // This needs feed to be set; the !! throws if it is null.
            intent.putExtra("totalLikes", activity.feed!!.totalLikes)
            activity.sendBroadcast(intent)
        } else {
            // No response: put the feed back into the liked state
            activity.feed!!.isLiked = true
            // The count text is rebuilt from the incremented total, so 4 likes becomes "5 likes".
            activity.feed!!.totalLikes += 1
            activity.findViewById<TextView>(R.id.tvTotalLikes).text =
                "${activity.feed!!.totalLikes} ${activity.currActivity.getString(R.string.likes)}"
            activity.findViewById<ImageView>(R.id.btnLikes)
                .setImageResource(R.drawable.iv_like)
        }
    }
}
