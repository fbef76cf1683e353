/*
 * Handles the feed card's pop-up menu: choosing report opens login for guests, otherwise the
 * holder's report dialog for this feed.
 */
package app.wm.chinatravel.adapters

import android.content.Intent
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import app.wm.chinatravel.R
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.modal.Feed

class ShowMenuItemClickListener(private val holder: AdapterFeeds.MyViewHolder, private val feed: Feed) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Items other than report are ignored; the item must not be null.
        when (item!!.itemId) {
            R.id.mReport -> {
                if (holder.adapter.userData == null) {
                    val intent = Intent(holder.adapter.currActivity, LoginActivity::class.java)
                    holder.adapter.currActivity.startActivity(intent)
                } else {
                    holder.showAlert(feed)
                }
            }
        }
        // Every click is reported as handled, whichever item it was.
        return true
    }

}
