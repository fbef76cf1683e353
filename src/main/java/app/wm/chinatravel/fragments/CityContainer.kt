/*
 * Hosts one child fragment inside R.id.container, chosen by the "currentItem" argument, under a
 * top bar with back button, profile image, chat button and notification badge. The badge shows a
 * stored count and is refreshed on resume, when the fragment becomes visible, and whenever a
 * "notification.receiver" broadcast arrives. That receiver is registered on the activity in
 * onCreateView and unregistered in onDestroy. The public showBack/hideBack and
 * showSearch/hideSearch methods change the top bar and need rootView to be inflated first.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.NotificationActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.siyamed.shapeimageview.CircularImageView

class CityContainer : Fragment(), View.OnClickListener  {

    lateinit var rootView: View
    private lateinit var currActivity: Activity
    private lateinit var notificationReceiver: BroadcastReceiver
    private var currentItem = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.citycontainer, container, false)
        currActivity = activity!!

        // Throws if the fragment has no arguments bundle; a missing key reads as 0, and any value
        // other than 1 or 3 leaves the container without a child.
        currentItem = arguments?.getInt("currentItem")!!

        if (currentItem == 1) {
            changeFragment(FragmentCity())
        } else if (currentItem == 3) {
            // For item 3 the bar is hidden here and stays hidden, because showSearch and
            // hideSearch only act when currentItem is 1.
            rootView.findViewById<RelativeLayout>(R.id.rl_top).visibility = View.GONE
            changeFragment(MoreFragment())
        }

        // The receiver is registered before the bar is set up, so each later call that reaches
        // notificationCount finds rootView already inflated.
        initNotificationReceiver()
        setActions()
        setData()
        return rootView
    }

    /**
     * Each replacement is pushed on the child back stack, so popping it restores the previous
     * child of R.id.container.
     */
    fun changeFragment(fragment: Fragment) {
        childFragmentManager
                .beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
    }

    private fun setActions() {
        rootView.findViewById<RelativeLayout>(R.id.btnChat).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        // Starts in the default state: back icon hidden, profile image shown, top_bg background.
        hideBack()
    }

    private fun setData() {
        val userDetails = MyAppPreferences.getInstance(currActivity).userDetails
        // With no stored user details the profile image is neither loaded nor clickable.
        if (userDetails != null){
            val imagePath = AppUtils.setImagePath(userDetails.profileImage, "awsImage")
            AppUtils.loadImageInside(imagePath, rootView.findViewById(R.id.iv_profile), R.drawable.ic_logo_only, 100, 100)
            rootView.findViewById<CircularImageView>(R.id.iv_profile).setOnClickListener(this)
        }
    }

    /**
     * Swaps the profile image for the back icon and gives the bar the translucent gradient
     * background.
     */
    fun showBack() {
        rootView.findViewById<ImageView>(R.id.iv_back).visibility = View.VISIBLE
        rootView.findViewById<CircularImageView>(R.id.iv_profile).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(R.id.rl_top).setBackgroundResource(R.drawable.bg_gradient_alpha)
    }

    fun hideBack() {
        rootView.findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        rootView.findViewById<CircularImageView>(R.id.iv_profile).visibility = View.VISIBLE
        rootView.findViewById<RelativeLayout>(R.id.rl_top).setBackgroundResource(R.drawable.top_bg)
    }

    fun showSearch() {
        if (currentItem == 1) {
            rootView.findViewById<RelativeLayout>(R.id.rl_top).visibility = View.VISIBLE
        }
    }

    fun hideSearch() {
        if (currentItem == 1) {
            rootView.findViewById<RelativeLayout>(R.id.rl_top).visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> {
                // Delegates to the host's back handling, which is cast to HomeActivity, and only
                // while the fragment is attached.
                if (isAdded) {
                    (currActivity as HomeActivity).onBackPressed()
                }
            }
            R.id.iv_profile -> {
                ProfileActivity.open(currActivity, 0L)
            }
            R.id.btnChat -> {
                val myPref = MyAppPreferences.getInstance(currActivity)
                // Logged-in users go to the notification screen; everyone else is sent to login.
                if (myPref.isAutoLogin) {
                    NotificationActivity.open(currActivity)
                } else {
                    MyAppSession.openLoginActivity(currActivity)
                }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // On becoming visible it refreshes the badge and profile image, then resumes the first
        // child fragment by hand if it is FragmentCity or MoreFragment.
        if (activity != null && isVisibleToUser) {
            notificationCount()
            setData()
            val fragmentManager = childFragmentManager
            val frags = fragmentManager.fragments
            if (frags.size > 0) {
                val fragment = frags[0]
                if (fragment is FragmentCity) {
                    fragment.onResume()
                } else if (fragment is MoreFragment) {
                    fragment.onResume()
                }
            }
        }
    }

    //For updating the notification counter
    private fun initNotificationReceiver() {
        notificationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                notificationCount()
            }
        }

        currActivity.registerReceiver(
                notificationReceiver, IntentFilter("notification.receiver")
        )
    }

    private fun notificationCount() {
        val badge = MyAppPreferences.getInstance(currActivity).getIntFromPreference("notification_count_all")
        // A stored count of 3 shows "3"; 0 or any negative value hides the badge.
        if (badge > 0) {
            rootView.findViewById<TextView>(R.id.tvCount).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tvCount).text = badge.toString()
        } else {
            rootView.findViewById<TextView>(R.id.tvCount).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        notificationCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mirrors the registration in onCreateView on the same activity, so the receiver stays
        // active until the fragment itself is destroyed.
        currActivity.unregisterReceiver(notificationReceiver)
    }
}
