/*
 * Handles the server reply to a dislike request for one feed row. A null reply sets the feed
 * liked, adds one to totalLikes and redraws that row. Any other reply removes the feed's entry
 * from the locally stored feedLikes list and saves the actions.
 */
package app.wm.chinatravel.adapters

import android.os.Build

import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences

class DisLikeFeedResponse(private val adapter: AdapterFeeds, val feed: Feed, private val adapterPosition: Int) : RetrofitResponse {
    override fun onResponse(response: String?) {
        when(response){
            null ->
            {
                feed.isLiked = true
                feed.totalLikes = feed.totalLikes.plus(1)
                adapter.notifyItemChanged(adapterPosition)
            }
            else ->
            {
                // Stops without saving when no actions or no feedLikes list is stored.
                val actions =
                    MyAppPreferences.getInstance(adapter.currActivity)
                        .getFeedActions() ?: return
                when(actions.feedLikes){
                    null ->
                    {
                        return
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    (actions.feedLikes as ArrayList<String>).removeIf(DisLikeFeedPredicate(this))
                } else {
                    // Iterates a copy so removing from the original list does not break the loop.
                    for (userId in ArrayList(actions.feedLikes as ArrayList<String>))
                        if (userId == feed.id)
                            (actions.feedLikes as ArrayList<String>).remove(userId)
                }

                MyAppPreferences.getInstance(adapter.currActivity)
                    .saveFeedActions(actions)
            }
        }
    }
}
