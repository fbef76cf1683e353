/*
 * Shows notifications in three tabs, all, friend requests and followers, through a view pager
 * linked to a tab layout. Opening the screen resets the stored all-notification count to 0. The
 * companion open method starts it with a slide-in transition.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.NotificationAllPostsFragment
import app.wm.chinatravel.fragments.NotificationFollowFragment
import app.wm.chinatravel.fragments.NotificationFriendRequestFragment
import app.wm.chinatravel.utils.MyAppPreferences

import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : LocalizeActivity(), View.OnClickListener {
    private var currActivity: Activity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        // The reset runs on every onCreate, including a recreation after rotation.
        MyAppPreferences.getInstance(currActivity).saveInPreference("notification_count_all", 0)
        setActions()
        setTabLayout()
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
    }

    private fun setTabLayout() {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(NotificationAllPostsFragment(), currActivity.getString(R.string.all_notification))
        adapter.addFragment(
            NotificationFriendRequestFragment(),
            currActivity.getString(R.string.friend_request) + " (0)"
        )
        adapter.addFragment(NotificationFollowFragment(), currActivity.getString(R.string.followers))
        vpNotification.adapter = adapter
        tbNotification!!.setupWithViewPager(vpNotification)
        // With three pages, a limit of 3 keeps all three fragments alive while swiping between
        // tabs.
        vpNotification.offscreenPageLimit=3
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            else -> {
            }
        }
    }

    companion object {
        /**
         * Starts the screen from the given activity and applies the slide_in_right and
         * slide_out_right animations.
         */
        fun open(currActivity: Activity) {
            currActivity.startActivity(Intent(currActivity, NotificationActivity::class.java))
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
}
