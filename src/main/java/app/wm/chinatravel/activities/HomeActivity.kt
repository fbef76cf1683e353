/*
 * Runs the app's main screen: a four-page ViewPager (feeds, city, chat and a second city container
 * titled Profile) with a bottom tab bar and a pop-up arc menu of company listings and post
 * creation. onCreate checks the Play Store for an update, loads the stored user and syncs contacts
 * when logged in and permitted. It then builds the pager, which also routes any notification
 * payload or http link in the launching intent. Tab taps and the back button both act on each
 * page's child fragment back stack. Filter lists returned from another activity are stored in
 * fields and fed into a new FeedsContainer by rebuilding the pager.
 */
package app.wm.chinatravel.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.Toast
import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.controller.SyncContactsAsyncTask
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.fragments.ChatContainer
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.FeedsContainer
import app.wm.chinatravel.fragments.FragmentCity
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AppConstant
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.SUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_home.*
import org.json.JSONObject
import android.support.v7.app.AlertDialog

/**
 * Implements View.OnClickListener itself, so every tab, arc-menu item and the blur overlay
 * registered in setListener share the single onClick dispatcher below.
 */
class HomeActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Set to this in init and used wherever an Activity is needed, including inside lambdas and
     * anonymous listeners where this would refer to the listener.
     */
    private val currActivity: Activity
    /**
     * Whether the arc menu is open; openArcMenu flips it on every call, so a menu action closes
     * the menu before starting its activity.
     */
    private var isMenuSelected = false
    lateinit var adapter: ViewPagerAdapter
    var user: User? = null

    /**
     * Set by the first back press on the feeds root and cleared by a Handler 2000 ms later; a
     * second press inside that window lets the activity finish.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * True from onResume until onPause, so it reflects whether this activity is in the foreground.
     */
    var isResume = true

    /**
     * These five lists are handed to FeedsContainer.create when the pager is built; they start
     * empty and are replaced in onActivityResult before the pager is rebuilt.
     */
    var tagID=ArrayList<Int>()
    var hashTagID=ArrayList<String>()
    var cityID=ArrayList<Int>()
    var friendsID=ArrayList<Long>()
    var followersID=ArrayList<Long>()
    /**
     * Assigned in updateAppFromPlayStore during onCreate; reading it earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var appUpdateManager: AppUpdateManager

    init {
        currActivity = this
    }

    @SuppressLint("ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        Fresco.initialize(this)

        // Rotates llArcMenu 180 degrees about its own centre (pivot 0.5, 0.5 relative to self) in
        // 100 ms; fillAfter and isFillEnabled keep the final rotation after the animation ends.
        val animation = RotateAnimation(
            0.0f,
            180.0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        animation.duration = 100
        animation.fillAfter = true
        animation.isFillEnabled = true
        llArcMenu.startAnimation(animation)

        // The blur overlay stays hidden until openArcMenu shows it behind the menu.
        ivBlur.visibility = View.GONE
        updateAppFromPlayStore()
        // Must run before onResume, because updateChatCount dereferences user!! whenever the
        // auto-login flag is set.
        user = MyAppPreferences.getInstance(this).userDetails
        syncContacts()

        setUpViewPager()
        setListener()
    }

    /**
     * Asks Play Core for update info asynchronously and, on success, starts the update flow with
     * REQUEST_CODE_UPDATE. onActivityResult only acts on request code 1123, so the result of this
     * flow goes no further than the superclass.
     */
    private fun updateAppFromPlayStore() {
        appUpdateManager = AppUpdateManagerFactory.create(currActivity)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            // update type 1: immediate update flow
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(1)
            ) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    1,
                    this,
                    REQUEST_CODE_UPDATE
                )
            }
        }

        val listener = InstallStateUpdatedListener { state ->
        }

        appUpdateManager.registerListener(listener)
        appUpdateManager.unregisterListener(listener)
    }

    /**
     * Sync runs only when the auto-login flag is set and READ_CONTACTS is already granted; this
     * method never requests the permission, so without it nothing happens.
     */
    private fun syncContacts() {
        val autoLogin = MyAppPreferences.getInstance(this).isAutoLogin
        if (autoLogin && ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // execute() runs the task's background work off the main thread, so onCreate continues
            // without waiting for the sync.
            SyncContactsAsyncTask(this, null).execute()
        }
    }

    /**
     * Requests ads for MyAppSession.locale. When the response's "data" array has at least one
     * entry, its first element is passed as a string to showAdsDialog.
     */
    private fun callGetAdsAPI() {
        val call = APIClient.getClientV2().getAds(MyAppSession.locale)
        APIClient.getResponse(call, this, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            // optJSONArray returns null when "data" is missing or not an array;
                            // length() then throws, the catch below logs it and no dialog is
                            // shown.
                            val jsonArray = jsonObject.optJSONArray("data")
                            if (jsonArray.length() > 0) {
                                showAdsDialog(jsonArray.optString(0))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
        })
    }

    /**
     * Shows a cancelable dialog built from dialog_ads, with a close button and the ad image,
     * stretched over the whole window.
     */
    private fun showAdsDialog(optString: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = currActivity.getLayoutInflater()
        val view = inflater.inflate(R.layout.dialog_ads, null)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(true)
        // show() both creates and displays the dialog, and the window tweaks below apply to this
        // shown instance.
        val dialog = alertDialogBuilder.show()
        alertDialogBuilder.setView(view)

        // The close icon dismisses the same dialog that back or an outside tap can also cancel,
        // because setCancelable(true) was used.
        view.findViewById<ImageView>(R.id.ivclose).setOnClickListener {
            dialog.dismiss()
        }

        // Builds the image URL from the ad value and the "addresImages" argument.
        val url = AppUtils.setImagePath(optString, "addresImages")
        val ivAds = view.findViewById<ImageView>(R.id.ivAds)
        // Passes 1024 by 768 as the load size and placeholder_rect as the placeholder for the
        // ivAds image.
        SUtil.loadImageInside(this, url, ivAds, R.drawable.placeholder_rect, 1024, 768)
        // window is non-null here because the dialog has already been shown.
        val window = dialog.window!!
        // Full-width, full-height layout with FILL gravity and a transparent background, so only
        // the dialog_ads content is seen, not a default dialog frame.
        window.setLayout(
            WindowManager.LayoutParams.FILL_PARENT,
            WindowManager.LayoutParams.FILL_PARENT
        )
        window.setGravity(Gravity.FILL)
        window.setBackgroundDrawable(resources.getDrawable(R.drawable.colorTransparent))

    }

    /**
     * Creates a new adapter on every call, from onCreate and again from onActivityResult, so the
     * feeds page picks up the current filter lists. Page order is fixed: 0 FeedsContainer, 1 and 3
     * CityContainer, 2 ChatContainer. onClick and onBackPressed cast adapter.getItem by these
     * indexes, so reordering pages needs matching changes there.
     */
    private fun setUpViewPager() {
        adapter = ViewPagerAdapter(supportFragmentManager)
        val cityContainer = CityContainer()
        val bundle1 = Bundle()
        // The "currentItem" argument is the only difference between the two CityContainer pages: 1
        // for the city tab and 3 for the Profile tab.
        bundle1.putInt("currentItem", 1)
        cityContainer.arguments=bundle1

        val cityContainer1 = CityContainer()
        val bundle2 = Bundle()
        bundle2.putInt("currentItem", 3)
        cityContainer1.arguments=bundle2

        adapter.addFragment(FeedsContainer.create(cityID,tagID,friendsID,followersID,hashTagID),getString(R.string.feeds))
        adapter.addFragment(cityContainer ,getString(R.string.city))
        adapter.addFragment(ChatContainer(), getString(R.string.chat))
        adapter.addFragment(cityContainer1 , getString(R.string.Profile))
        viewpager.adapter = adapter
        // With four pages, a limit of 3 keeps every other page alive, so child back stacks survive
        // switching tabs.
        viewpager.offscreenPageLimit = 3
        // Routing runs on every rebuild; onActivityResult clears notification_data and intent.data
        // first, so a notification or link is not opened twice.
        handleNotification()

        if(intent.data != null) {
            if(intent.data!!.scheme == "http") {
                if (intent.data!!.path!!.contains("city")) {
                    selectTab(1)
                }
            }
        }

    }

    /**
     * Reads "value" twice, once as a long and once as a string, and picks a target screen by
     * notification_type. Example: {"notification_type":5,"value":"42"} gives userID 42, since
     * optLong converts numeric strings, and opens ProfileActivity for 42. Types 1 to 4 open
     * FeedDetailsActivity with the string form.
     */
    private fun handleNotification() {
        // Both checks guard against a missing extra and a null string before JSONObject parses it.
        if (intent.hasExtra("notification_data") && intent.getStringExtra("notification_data") != null) {
            val notificationData = intent.getStringExtra("notification_data")
            val jsonObject = JSONObject(notificationData)
            val userID = jsonObject.optLong("value")
            val postID = jsonObject.optString("value")
            // "value" holds a post id or a user/group id, depending on the notification type
            when (jsonObject.optInt("notification_type")) {
                1 -> {
                    FeedDetailsActivity.open(currActivity, postID, null)
                }
                2 -> {
                    FeedDetailsActivity.open(currActivity, postID, null)
                }
                3 -> {
                    FeedDetailsActivity.open(currActivity, postID, null)
                }
                4 -> {
                    FeedDetailsActivity.open(currActivity, postID, null)
                }
                5 -> {
                    ProfileActivity.open(currActivity, userID)
                }
                6 -> {
                    ProfileActivity.open(currActivity, userID)
                }
                // Types 7 to 10 act only when the auto-login flag is set. 7 opens the group chat
                // and 8 and 10 the group details, each for the id in "value".
                7 -> {
                    if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
                        GroupChatActivity.open(currActivity, null, null, userID)
                    }
                }
                8 -> {
                    if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
                        GroupDetailActivity.open(currActivity, null, null, userID)
                    }
                }
                9 -> {
                    if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
                        val chat : Chat = Gson().fromJson(notificationData , Chat :: class.java)
                    }
                }
                10 -> {
                    if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
                        GroupDetailActivity.open(currActivity, null, null, userID)
                    }
                }
                11 -> {
                    ProfileActivity.open(currActivity, userID)
                }
            }
        }
    }

    /**
     * Every listener is this activity, so all taps arrive in onClick, which tells them apart by
     * view id.
     */
    private fun setListener() {
        llCity.setOnClickListener(this)
        llFeeds.setOnClickListener(this)
        llNotification.setOnClickListener(this)
        llMore.setOnClickListener(this)

        iv_others.setOnClickListener(this)
        ivBlur.setOnClickListener(this)

        llCustomClearance.setOnClickListener(this)
        llShippingCompany.setOnClickListener(this)
        llChineseCompany.setOnClickListener(this)
        llAddYourCompany.setOnClickListener(this)
        llLearnChinese.setOnClickListener(this)
        llTouristOffice.setOnClickListener(this)
        llCreatePost.setOnClickListener(this)
    }

    /**
     * Arc-menu items first call openArcMenu, which closes the open menu, then start their
     * activity. A tab tap on the page already showing pops that page's child back stack to its
     * first entry; otherwise selectTab switches to it.
     */
    override fun onClick(view: View) {
        when (view.id) {
            2131362289 -> {
                openArcMenu()
                CreatePostActivity.open(currActivity, 5)
            }
            R.id.llTouristOffice -> {
                openArcMenu()
                // The AppConstant company type tells CompanyActivity which listing to show; all
                // four listing items share that activity.
                CompanyActivity.open(currActivity, AppConstant.COMPANY_TYPE_TOURIST_OFFICE)
            }
            R.id.llCustomClearance -> {
                openArcMenu()
                CompanyActivity.open(currActivity, AppConstant.COMPANY_TYPE_CUSTOM_CLEARANCE)
            }
            R.id.llShippingCompany -> {
                openArcMenu()
                CompanyActivity.open(currActivity, AppConstant.COMPANY_TYPE_SHIPPING_COMPANY)
            }
            R.id.llChineseCompany -> {
                openArcMenu()
                CompanyActivity.open(currActivity, AppConstant.COMPANY_TYPE_CHINESE_COMPANY)
            }
            R.id.llAddYourCompany -> {
                openArcMenu()
                AddCompanyActivity.open(currActivity)
            }
            R.id.iv_others -> {
                // The centre button only toggles the menu, and its icon switches between
                // center_button and cancel_button.
                openArcMenu()
            }
            R.id.llFeeds -> {
                if (viewpager.currentItem == 0 && (adapter.getItem(0) as FeedsContainer).isAdded && (adapter.getItem(0) as FeedsContainer).isAdded) {
                    val fragmentManager = (adapter.getItem(0) as FeedsContainer).childFragmentManager
                    val count = fragmentManager.backStackEntryCount
                    // Pops count minus 1 times, leaving the root entry: with 3 entries it pops 2,
                    // and with 0 or 1 the range is empty. Each popBackStack call queues one
                    // asynchronous pop.
                    for (i in 1..count - 1){
                        fragmentManager.popBackStack()
                    }
                } else {
                    selectTab(0)
                }
            }
            R.id.llCity -> {
                // Same root-reset behaviour for the city page at index 1.
                if (viewpager.currentItem == 1 && (adapter.getItem(1) as CityContainer).isAdded && (adapter.getItem(1) as CityContainer).isAdded) {
                    val fragmentManager = (adapter.getItem(1) as CityContainer).childFragmentManager
                    val count = fragmentManager.backStackEntryCount
                    for (i in 1..count - 1){
                        fragmentManager.popBackStack()
                    }
                } else {
                    selectTab(1)
                }
            }
            R.id.llNotification -> {
                // Same root-reset behaviour for the chat page at index 2.
                if (viewpager.currentItem == 2 && (adapter.getItem(2) as ChatContainer).isAdded) {
                    val fragmentManager = (adapter.getItem(2) as ChatContainer).childFragmentManager
                    val count = fragmentManager.backStackEntryCount
                    for (i in 1..count - 1){
                        fragmentManager.popBackStack()
                    }
                } else {
                    selectTab(2)
                }
            }
            R.id.llMore -> {
                // Same root-reset behaviour for the Profile page at index 3, which is a
                // CityContainer.
                if (viewpager.currentItem == 3 && (adapter.getItem(3) as CityContainer).isAdded) {
                    val fragmentManager =
                        (adapter.getItem(3) as CityContainer).childFragmentManager
                    val count = fragmentManager.backStackEntryCount
                    for (i in 1..count - 1) {
                        fragmentManager.popBackStack()
                    }
                } else {
                    selectTab(3)
                }
            }
        }
    }

    /**
     * Toggles the menu despite its name. Closing restores the centre icon, hides the blur at once
     * and slides the menu down over 800 ms. Opening shows the menu and a blurred snapshot of the
     * pager, then slides the menu up over 800 ms.
     */
    private fun openArcMenu() {
        if (isMenuSelected) {
            iv_others.setImageResource(R.drawable.center_button)
            val animation = AnimationUtils.loadAnimation(currActivity, R.anim.slide_out_down)
            animation.duration = 800
            animation.fillAfter = true
            animation.isFillEnabled = true
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    // The menu becomes GONE only when the slide-out finishes, so it stays visible
                    // while it animates away.
                    llArcMenu.visibility = View.GONE
                }
            })
            llArcMenu.startAnimation(animation)
            ivBlur.visibility = View.GONE
            isMenuSelected = false
        } else {

            llArcMenu.visibility = View.VISIBLE
            iv_others.setImageResource(R.drawable.cancel_button)

            ivBlur.visibility = View.VISIBLE
            // Captures the pager's current content at blur radius 10, tinted black at alpha 100 of
            // 255, into ivBlur; it passes 10000 ms to animate.
            Blurry.with(currActivity).radius(10).animate(10000)
                .color(Color.argb(100, 0, 0, 0)).capture(viewpager).into(ivBlur)

            val animation = AnimationUtils.loadAnimation(currActivity, R.anim.slide_up_dialog)
            animation.duration = 800
            animation.fillAfter = true
            animation.isFillEnabled = true
            llArcMenu.startAnimation(animation)
            isMenuSelected = true
        }

    }

    /**
     * Moves the pager, then resets all four tab icons and labels to their inactive look before
     * highlighting the one for position. Example: selectTab(2) shows chat_enable and colours
     * tv_wallet red. A position outside 0 to 3 leaves every tab inactive.
     */
    fun selectTab(position: Int) {
        viewpager.setCurrentItem(position)
        iv_feeds.setImageDrawable(
            ContextCompat.getDrawable(
                currActivity, R.drawable.feed
            )
        )
        iv_city.setImageDrawable(
            ContextCompat.getDrawable(
                currActivity, R.drawable.city
            )
        )
        iv_notification.setImageDrawable(
            ContextCompat.getDrawable(
                currActivity, R.drawable.chat_disable
            )
        )
        iv_plantrip.setImageDrawable(
            ContextCompat.getDrawable(
                currActivity, R.drawable.more
            )
        )
        tv_feeds.setTextColor(
            ContextCompat.getColor(
                currActivity, R.color.color_grey
            )
        )
        tv_city.setTextColor(
            ContextCompat.getColor(
                currActivity, R.color.color_grey
            )
        )
        tv_wallet.setTextColor(
            ContextCompat.getColor(
                currActivity, R.color.color_grey
            )
        )
        tv_planatrip.setTextColor(
            ContextCompat.getColor(
                currActivity, R.color.color_grey
            )
        )

        // tv_wallet and tv_planatrip are the labels of the chat and Profile tabs, as paired here
        // with iv_notification and iv_plantrip.
        when (position) {
            0 -> {
                iv_feeds.setImageDrawable(
                    ContextCompat.getDrawable(
                        currActivity, R.drawable.feedcolor
                    )
                )
                tv_feeds.setTextColor(
                    ContextCompat.getColor(
                        currActivity, R.color.colorRedLight
                    )
                )
            }
            1 -> {
                iv_city.setImageDrawable(
                    ContextCompat.getDrawable(
                        currActivity, R.drawable.citycolor
                    )
                )
                tv_city.setTextColor(
                    ContextCompat.getColor(
                        currActivity, R.color.colorRedLight
                    )
                )
            }
            2 -> {
                iv_notification.setImageDrawable(
                    ContextCompat.getDrawable(
                        currActivity, R.drawable.chat_enable
                    )
                )
                tv_wallet.setTextColor(
                    ContextCompat.getColor(
                        currActivity, R.color.colorRedLight
                    )
                )
            }
            3 -> {
                iv_plantrip.setImageDrawable(
                    ContextCompat.getDrawable(
                        currActivity, R.drawable.more_gradient
                    )
                )
                tv_planatrip.setTextColor(
                    ContextCompat.getColor(
                        currActivity, R.color.colorRedLight
                    )
                )
            }
        }
    }

    /**
     * Back first pops the current page's child back stack while it has more than one entry. At a
     * page's root, the feeds page handles exit and the other pages switch to feeds.
     */
    override fun onBackPressed() {
        when (viewpager.currentItem) {
            0 -> {
                // More than one entry means a pushed screen sits above the feeds root, so back
                // pops it instead of leaving.
                if ((adapter.getItem(0) as FeedsContainer).childFragmentManager.backStackEntryCount > 1) {
                    (adapter.getItem(0) as FeedsContainer).childFragmentManager.popBackStack()
                } else {
                    if (doubleBackToExitPressedOnce) {
                        super.onBackPressed()
                        return
                    }
                    doubleBackToExitPressedOnce = true
                    Toast.makeText(this, getString(R.string.exitAlert), Toast.LENGTH_SHORT).show()
                    // Handler() posts to the main looper. Example: a press at 0 s shows the toast,
                    // a press at 1.5 s finishes, and a press at 2.5 s only shows the toast again.
                    Handler().postDelayed(Runnable { doubleBackToExitPressedOnce = false }, 2000)
                }
            }
            1 -> {
                // If the city container is not added, back does nothing on this page. At its root,
                // an expanded selected city detail takes the back press itself, after
                // CityContainer.hideBack is called.
                if ((adapter.getItem(1) as CityContainer).isAdded) {
                    val fragmentManager =
                        (adapter.getItem(1) as CityContainer).childFragmentManager
                    if (fragmentManager.backStackEntryCount > 1) {
                        fragmentManager.popBackStack()
                    } else {
                        if ((fragmentManager.fragments[0] as FragmentCity).isAdded) {
                            val fragmentCityDetail = (fragmentManager.fragments[0] as FragmentCity).selectedCityDetail
                            if (fragmentCityDetail != null) {
                                if ((fragmentManager.fragments[0] as FragmentCity).isExpended) {
                                    (adapter.getItem(1) as CityContainer).hideBack()
                                    fragmentCityDetail.onBackPressed()
                                    return
                                }
                            }
                            // performClick goes through onClick; since the current page is 1, not
                            // 0, it calls selectTab(0).
                            llFeeds.performClick()
                        }
                    }
                }
            }

            2 -> {
                if ((adapter.getItem(2) as ChatContainer).childFragmentManager.backStackEntryCount > 1) {
                    (adapter.getItem(2) as ChatContainer).childFragmentManager.popBackStack()
                } else {
                    // At the chat root, back switches to the feeds tab in the same way as the city
                    // page.
                    llFeeds.performClick()
                }
            }

            3 -> {
                if ((adapter.getItem(3) as CityContainer).childFragmentManager.backStackEntryCount > 1) {
                    (adapter.getItem(3) as CityContainer).childFragmentManager.popBackStack()
                } else {
                    // At the Profile root, back also switches to the feeds tab.
                    llFeeds.performClick()
                }
            }
        }

    }

    /**
     * Shows the unread chat message count for the stored user from the local database as a badge.
     * For example, 3 shows "3", while 0 or a logged-out state hides it. It is public, so callers
     * outside this class can refresh the badge.
     */
    fun updateChatCount() {
        if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
            val chatCount = AppDatabase.getInstance(currActivity).chatMessageDao()
                    .countAllUnreadMessage(user!!.id)
            if (chatCount > 0) {
                tv_popup.visibility = View.VISIBLE
                tv_popup.text = chatCount.toString()
            } else {
                tv_popup.visibility = View.GONE
            }
        } else {
            tv_popup.visibility = View.GONE
        }
    }

    /**
     * Refreshes the badge each time the activity returns to the foreground, for example after
     * leaving a chat.
     */
    override fun onResume() {
        super.onResume()
        isResume = true
        updateChatCount()
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }
    /**
     * Request code passed to startUpdateFlowForResult; it is set at construction, before onCreate
     * can use it.
     */
    private val REQUEST_CODE_UPDATE = 987


    /**
     * For request code 1123 with RESULT_OK, replaces the five filter lists from the extras
     * "cityID", "tagID", "hashTagID", "friendID" and "followerID", then rebuilds the pager so the
     * feeds page uses them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==1123){
            if(resultCode== Activity.RESULT_OK){
                cityID=data!!.getIntegerArrayListExtra("cityID")
                tagID=data!!.getIntegerArrayListExtra("tagID")
                hashTagID=data!!.getStringArrayListExtra("hashTagID")
                friendsID=data!!.getSerializableExtra("friendID") as ArrayList<Long>
                followersID=data!!.getSerializableExtra("followerID") as ArrayList<Long>
                // Clearing the notification extra and link data stops setUpViewPager from routing
                // them a second time on rebuild.
                intent.removeExtra("notification_data")
                intent.data = null
                setUpViewPager()
            }
        }
    }

}
