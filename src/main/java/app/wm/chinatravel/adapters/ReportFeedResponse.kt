/*
 * Handles the reply to a feed report: it closes the report dialog, records the feed id in stored
 * feed actions, marks the feed reported, redraws its row and shows the success dialog on the
 * holder.
 */
package app.wm.chinatravel.adapters

import android.app.AlertDialog
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences

internal class ReportFeedResponse : RetrofitResponse {

    private var holder: AdapterFeeds.MyViewHolder? = null
    private var dialog: AlertDialog? = null
    private var comment: String? = null
    private var feed: Feed

    constructor(holder: AdapterFeeds.MyViewHolder?, dialog: AlertDialog?, feed: Feed, comment: String?) {
        this.holder = holder
        this.dialog = dialog
        this.feed = feed
        this.comment = comment
    }

    override fun onResponse(response: String?) {
        // A null reply skips all of this, leaving the dialog open and nothing stored.
        if (response != null) {
            dialog!!.dismiss()
            var feedActions = MyAppPreferences.getInstance(holder!!.adapter.currActivity).feedActions
            // Missing stored actions or a missing report list are created empty before the id is
            // added.
            if (feedActions == null) feedActions = FeedActions()
            if (feedActions.feedReports == null) feedActions.feedReports = ArrayList()
            // newest report goes first
            (feedActions.feedReports as ArrayList<String>).add(0, feed.id)
            MyAppPreferences.getInstance(holder!!.adapter.currActivity).saveFeedActions(feedActions)
            feed.isReported = true
            holder!!.adapter.notifyItemChanged(holder!!.adapterPosition)
            holder!!.reportSuccessDialog(comment)
        }
    }
}
