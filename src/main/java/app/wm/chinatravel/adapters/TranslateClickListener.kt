package app.wm.chinatravel.adapters

import android.view.View

/**
 * Translate feed description when user click on translate button
 * when user clicks on "translate" then it will translate description
 * when user clicks on "see original" then it will show original description
 */
class TranslateClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        // A value of 0 means the original text is showing, and any other value means translated.
        if (feed.isTransalated == 0) {
            holder.adapter.translateMessage(feed.description!!, feed)
        } else {
            // Reverting needs no request: clearing the flag and redrawing brings back the
            // original.
            feed.isTransalated = 0
            holder.adapter.notifyDataSetChanged()
        }
    }

}
