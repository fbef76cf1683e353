/*
 * Shows the stored user's avatar and name, or the app logo and name when no user is saved, and
 * routes taps on the menu rows to other screens. setData reads the saved user when the view is
 * created and again on every resume, and the cached user then decides what the profile and logout
 * rows do. Several rows act only while the host pager sits on position 3. Logout calls the server
 * first and, on a non-null reply, clears local session data and restarts at the login screen. A
 * successful language change relaunches HomeActivity with a fresh task.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.ActivityChangeLanguage
import app.wm.chinatravel.activities.FragmentDrawerActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.activities.NotificationActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.custom_ui.NonSwipableViewPager
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.siyamed.shapeimageview.CircularImageView

class MoreFragment : Fragment(), View.OnClickListener {

    /**
     * Set by casting the host in onCreateView, so this fragment only works inside HomeActivity;
     * any other host throws ClassCastException.
     */
    private lateinit var currActivity: HomeActivity
    private lateinit var rootView: View
    /**
     * Null means no saved user; setData refreshes it, and onClick reads it for the profile and
     * logout rows.
     */
    private var user: User? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_more, container, false)
        currActivity = activity as HomeActivity
        setData()
        setActions()
        return rootView
    }

    private fun setData() {
        // Read fresh on each call, so a login or logout done on another screen shows up when
        // onResume calls this again.
        user = MyAppPreferences.getInstance(currActivity).userDetails
        if (user != null) {
            val imagePath = AppUtils.setImagePath(user?.profileImage, "awsImage")
            AppUtils.loadImageInside(imagePath, rootView.findViewById<CircularImageView>(R.id.iv_user_img), R.drawable.ic_logo_only, 100, 100)
            rootView.findViewById<TextView>(R.id.tv_user_name).text=user?.name
            rootView.findViewById<TextView>(R.id.tvGoToProfile).visibility=View.VISIBLE
        } else {
            rootView.findViewById<CircularImageView>(R.id.iv_user_img).setImageResource(R.drawable.ic_logo_only)
            rootView.findViewById<TextView>(R.id.tv_user_name).text=getString(R.string.app_name)
            // With no user the logout row becomes a login entry; onClick sends it to the login
            // screen in the same case.
            rootView.findViewById<TextView>(R.id.tvLogOut).text=getString(R.string.login)
            rootView.findViewById<TextView>(R.id.tvGoToProfile).visibility=View.GONE
        }
    }

    private fun setActions() {
        rootView.findViewById<RelativeLayout>(R.id.rlLanguage).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlPlantrip).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlBuySell).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlProfile).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlNews).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlEvents).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlHotels).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlRestaurant).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlMosques).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rl_shopping).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rlEntertainment).setOnClickListener(this)

        rootView.findViewById<RelativeLayout>(R.id.rl_notifications).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rl_privacy).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rl_ChangePassword).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(R.id.rl_logout).setOnClickListener(this)


    }

    override fun onClick(v: View) {

        // Position 3 of the host pager gates hotels, restaurants, mosques, events and plan trip;
        // on any other tab those taps do nothing.
        val currInt = currActivity.findViewById<NonSwipableViewPager>(R.id.viewpager).currentItem
        when (v.id) {
            R.id.rlHotels -> {
                if (currInt == 3) {

                    // The tab at position 3 must be the city container
                    val currTab= (currActivity.adapter.getItem(3)as CityContainer)
                    // Each row passes its own key string to FragmentDrawerActivity.open, which
                    // picks the screen to show.
                    FragmentDrawerActivity.open(currActivity, "3")
                }
            }

            R.id.rlRestaurant -> {
                if (currInt == 3)
                    FragmentDrawerActivity.open(currActivity, "4")
            }

            R.id.rlMosques -> {
                if (currInt == 3)
                    FragmentDrawerActivity.open(currActivity, "5")
            }

            R.id.rl_shopping -> {
                // Shopping and entertainment open no matter which pager tab is current.
                FragmentDrawerActivity.open(currActivity, "6_1")
            }

            R.id.rlEntertainment -> {
                FragmentDrawerActivity.open(currActivity, "6_2")
            }

            // Casts the parent fragment without a check, so this row throws unless the fragment is
            // nested inside a CityContainer.
            R.id.rlNews -> (parentFragment as CityContainer).changeFragment(NewsFragment())

            R.id.rlEvents -> {
                if (currInt == 3)
                    FragmentDrawerActivity.open(currActivity, "2")
            }

            R.id.rlLanguage -> {

                // Request code 123 is the one onActivityResult checks to detect a finished
                // language change.
                startActivityForResult(Intent(currActivity, ActivityChangeLanguage::class.java), 123)

            }

            R.id.rlProfile -> {

                // Does nothing when no user is cached; otherwise opens the profile with the id 0L.
                user?.let { ProfileActivity.open(currActivity, 0L) }
            }

            R.id.rlPlantrip -> {

                if (currInt == 3)
                    FragmentDrawerActivity.open(currActivity, "1")
            }

            R.id.rlBuySell -> {

                Toast.makeText(currActivity, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()

            }

            R.id.rl_notifications -> {

                // Checks the auto-login flag in preferences rather than the cached user to decide
                // between notifications and the login screen.
                if(MyAppPreferences.getInstance(currActivity).isAutoLogin)
                {
                    NotificationActivity.open(currActivity)
                }
                else
                    MyAppSession.openLoginActivity(currActivity)
            }

            R.id.rl_privacy -> {

                Toast.makeText(currActivity, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()


            }

            R.id.rl_ChangePassword -> {

                Toast.makeText(currActivity, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()



            }

            R.id.rl_logout -> {

                // A cached user means a server logout; with no user the row acts as login,
                // matching the label setData gave it.
                if(user!=null)
                    showLogoutPopup()
                else
                    MyAppSession.openLoginActivity(currActivity)


            }
        }
    }

    private fun showLogoutPopup() {

        // Sends the device id, device type and locale with the logout request.
        val call = APIClient.getClientV3().logout(MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), MyAppSession.getLocale())
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {

            override fun onResponse(response: String?) {
                try {
                    // Only a non-null reply clears the session; with a null reply the user stays
                    // logged in and on this screen.
                    if (response != null) {
                        // Disconnects the shared socket when one exists and blanks its user id,
                        // along with the stored user data below.
                        if (MyAppSession.mSocket != null)
                            MyAppSession.mSocket!!.disconnect()

                        MyAppSession.socketUserId = ""
                        MyAppPreferences.getInstance(currActivity).clearUserDetails()
                        MyAppPreferences.getInstance(currActivity).clearFeeds()
                        MyAppPreferences.getInstance(currActivity).clearFeedActions()
                        MyAppPreferences.getInstance(currActivity).clearFriendIds()
                        // Resets the stored unread-notification count to 0 so the next user starts
                        // without the old badge.
                        MyAppPreferences.getInstance(currActivity).saveInPreference("notification_count_all", 0)

                        val intent = Intent(currActivity, LoginActivity::class.java)
                        // These flags start a new task and clear the old one, so Back cannot
                        // return to screens of the logged-out session.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        currActivity.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request 123 counts; a cancelled language screen changes
        // nothing.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            // Relaunching HomeActivity in a cleared task rebuilds every screen rather than just
            // this fragment.
            startActivity(Intent(currActivity, HomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the header when returning from login, profile or other screens, since the
        // saved user may have changed.
        setData()
    }
}
