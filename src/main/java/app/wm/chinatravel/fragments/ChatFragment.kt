/*
 * Builds the chat screen shown inside ChatContainer. onCreateView initialises Fresco, clears the
 * stored notification count and wires the friends and login clicks. It then branches on the
 * auto-login preference: logged-in users get a three-tab pager, and everyone else sees only the
 * login panel. onClick routes taps on those two views to FriendsActivity or to the login flow.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.FriendsActivity
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.facebook.drawee.backends.pipeline.Fresco

class ChatFragment : Fragment(),
    View.OnClickListener {

    private lateinit var currFragment: Fragment
    private lateinit var chatContainer: ChatContainer
    lateinit var rootView: View
    private lateinit var currActivity: Activity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false)
        currActivity = activity!!
        // The parent must be a ChatContainer. The !! throws when there is no parent, and the cast
        // throws for any other type.
        currFragment = parentFragment!!
        chatContainer = currFragment as ChatContainer

        Fresco.initialize(currActivity)
        // Stores an empty string rather than removing the key, and does so on every view creation.
        MyAppPreferences.getInstance(currActivity).saveInPreference("notification_count", "")
        getActionDone()
        if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
            pagerPortion()
        } else {
            rootView.findViewById<ImageView>(R.id.ivFriends).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.llTabLayout).visibility = View.GONE
            rootView.findViewById<LinearLayout>(R.id.llLogin).visibility = View.VISIBLE
        }
        return rootView
    }

    private fun pagerPortion() {
        rootView.findViewById<TabLayout>(R.id.tab_layout1).tabGravity = TabLayout.GRAVITY_FILL
        // Tab order follows the addFragment calls: general, groups, recent.
        val adapter: ViewPagerAdapter
        adapter = ViewPagerAdapter(childFragmentManager)// Initializing the ViewPagerAdapter
        // Adding the Fragments to the adapter
        adapter.addFragment(
            GeneralChatFragment(),
            currActivity.getString(R.string.general_chat)
        )
        adapter.addFragment(GroupChatFragment(), currActivity.getString(R.string.groups))
        adapter.addFragment(RecentChatFragment(), currActivity.getString(R.string.recent_chat))
        rootView.findViewById<ViewPager>(R.id.chatPager).adapter = adapter
        rootView.findViewById<TabLayout>(R.id.tab_layout1).setupWithViewPager(rootView.findViewById(R.id.chatPager))
        // With three pages, a limit of 3 covers them all. From any tab the other two are at most 2
        // pages away, so none is detached for distance when switching.
        rootView.findViewById<ViewPager>(R.id.chatPager).offscreenPageLimit = 3
    }

    private fun getActionDone() {
        // Listeners are set before the auto-login branch, so both views are wired whichever panel
        // ends up visible.
        rootView.findViewById<ImageView>(R.id.ivFriends).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.tvLogin).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivFriends -> FriendsActivity.open(currActivity, 1)
            R.id.tvLogin -> MyAppSession.openLoginActivity(currActivity)
        }
    }
}
