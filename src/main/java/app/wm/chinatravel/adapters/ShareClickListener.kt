/*
 * Shares a feed's web link through the system chooser, sending guests to login first. After the
 * chooser starts, the adapter's share call runs only when stored preferences say auto-login is on.
 */
package app.wm.chinatravel.adapters

import android.content.Intent
import android.view.View
import app.wm.chinatravel.R
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.utils.MyAppPreferences

/**
 * Share feed what listens to share button
 */
class ShareClickListener(private val holder: AdapterFeeds.MyViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        val feed = holder.adapter.feedList[holder.adapterPosition]
        if (holder.adapter.userData == null) {
            val intent = Intent(holder.adapter.currActivity, LoginActivity::class.java)
            holder.adapter.currActivity.startActivity(intent)
            return
        }

        // Any exception from building or starting the share is swallowed, so the tap then has no
        // visible effect.
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, holder.adapter.currActivity.getString(R.string.app_name))
            val shareMessage = "https://www.feedsite.example/feed/${feed.id}?share=1"
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            holder.adapter.currActivity.startActivity(Intent.createChooser(shareIntent, holder.adapter.currActivity.getString(R.string.share)))
            // Runs right after the chooser opens, not after the user picks a target.
            if (MyAppPreferences.getInstance(holder.adapter.currActivity).isAutoLogin) {
                holder.adapter.shareFeed(feed, holder.adapterPosition)
            }

        } catch (e: Exception) {
        }

    }
}
