/*
 * Shows the details of one place, picked by the ids in the fragment arguments, inside a parent
 * fragment that must be a CityContainer. onViewCreated reads the arguments, requests the details
 * from the server, builds the media and reviews tabs and wires the click handlers. The server
 * reply is parsed into thingsDetails and drawn by populateParkDetails. Like and unlike replies
 * change that cached object locally and redraw it through the same method, while check-in and
 * review posting only show the server message. User actions from a guest open the login screen
 * instead, and the parent's top bar stays hidden only while this fragment is resumed.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularMediumTextView
import app.wm.chinatravel.modal.BusinessDays
import app.wm.chinatravel.modal.Things
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson

import org.json.JSONObject

/**
 * Acts as the single click listener for its own buttons and keeps the loaded details in memory, so
 * later actions work without a second fetch.
 */
class ThingsToDoDetailsFragment : Fragment(), View.OnClickListener {

    /**
     * Read from the "ParkID" argument, and 0 when it is absent. It is the id sent in every request
     * and the TemplateId given to both tabs.
     */
    var parkID: Int = 0
    /**
     * Read from "CatID" and sent only with the details request.
     */
    var CatID: Int = 0
    /**
     * Read from the "cityModal" argument. When it is non-null it takes priority over parkName as
     * the title.
     */
    var currCity: String? = null
    var parkName: String? = null

    lateinit var curr_Fragment: Fragment
    lateinit var rootView: View

    var user: User? = null
    lateinit var manager: GridLayoutManager

    /**
     * Set only once a details reply parses. Click handlers check isInitialized first, so taps made
     * before then do nothing.
     */
    lateinit var thingsDetails: Things
    lateinit var adapterWorkingHours: AdapterWorkingHours
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var cityContainer: CityContainer
    /**
     * The list the hours adapter reads from. It is cleared before each load and each refill.
     */
    internal var arrworkinghours = java.util.ArrayList<BusinessDays>()

    private var lati: Double? = null
    private var longitude: Double? = null

    /**
     * The !! calls and the CityContainer cast throw if the fragment has no parent, activity or
     * context, or if the parent is another type. The user is read once here, so a login made later
     * is not seen until the view is created again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_thingstododetails, container, false)
        curr_Fragment = parentFragment!!
        curr_activity = activity!!
        curr_context = context!!

        user = MyAppPreferences.getInstance(context).getUserDetails()
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first, because callParkDetails and PagerPortion both read parkID, which
        // intentData fills in.
        intentData()
        callParkDetails()
        PagerPortion(view.findViewById(R.id.Pager))
        setlistener()

    }

    private fun callParkDetails() {
        arrworkinghours.clear()
        val callParkDetails = APIClient.getClientV2().ParkDetails(MyAppSession.getLocale(), parkID.toString(), CatID.toString())

        APIClient.getResponse(callParkDetails, curr_activity, this@ThingsToDoDetailsFragment, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {

                // The reply can arrive after the fragment is detached. isAdded stops it from
                // touching views or resources in that case.
                if (isAdded && response != null) {
                    try {
                        val globalResponse = JSONObject(response)
                        // getJSONObject throws when "data" is missing, and the catch only logs it.
                        // thingsDetails then stays unset, so like, unlike and directions remain
                        // no-ops.
                        val `object` = globalResponse.getJSONObject("data")
                        thingsDetails = Gson().fromJson<Things>(`object`.toString(), Things::class.java)
                        populateParkDetails(thingsDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Runs on the first load and again after each like or unlike with the changed object, so it
     * rewrites every field each time. For example, likes "12" is shown as "12" followed by the
     * likes string.
     */
    private fun populateParkDetails(thingsDetails: Things?) {
        if (thingsDetails != null) {
            AppUtils.setText(view!!.findViewById(R.id.tv_Name), thingsDetails.name)
            AppUtils.setText(view!!.findViewById(R.id.tv_rating), thingsDetails.rating)
            AppUtils.setText(view!!.findViewById(R.id.tv_totalreviews), thingsDetails.reviews + " " + curr_activity.getString(R.string.reviews))
            AppUtils.setText(view!!.findViewById(R.id.tv_Address), thingsDetails.address)
            AppUtils.setText(view!!.findViewById(R.id.tvPhoneNo), thingsDetails.phone_number)
            AppUtils.setText(view!!.findViewById(R.id.tvEmail), thingsDetails.email)
            AppUtils.setText(view!!.findViewById(R.id.tvDescription), thingsDetails.description)

            AppUtils.setText(view!!.findViewById(R.id.tv_totalCheckIn), thingsDetails.visits + " " + curr_activity.getString(R.string.peopleVisit))
            AppUtils.setText(view!!.findViewById(R.id.tv_noofLikes), thingsDetails.likes + " " + curr_activity.getString(R.string.likes))

            // A value of 1 means the user already reviewed, so the button is hidden. Any other
            // value shows it.
            if (thingsDetails.is_reviewed == 1) {
                view!!.findViewById<CircularMediumTextView>(R.id.btnWriteReview).setVisibility(View.GONE)
            } else {
                view!!.findViewById<CircularMediumTextView>(R.id.btnWriteReview).setVisibility(View.VISIBLE)
            }
            //load image
            AppUtils.loadImageCrop(AppUtils.setImagePath(thingsDetails.file, "ThemeParkList"), view!!.findViewById(R.id.iv_Img), R.drawable.default_listing, 350, 1024)
            // Only the exact string "0" counts as not liked. Any other value, including null,
            // shows the liked icon. Just one of the two icons is visible at a time, and each
            // icon's click sends the opposite request.
            if (thingsDetails.is_liked == "0") {
                view!!.findViewById<ImageView>(R.id.btnHeaderUnlike).setVisibility(View.VISIBLE)
                view!!.findViewById<ImageView>(R.id.btnHeaderLike).setVisibility(View.GONE)
            } else {
                view!!.findViewById<ImageView>(R.id.btnHeaderLike).setVisibility(View.VISIBLE)
                view!!.findViewById<ImageView>(R.id.btnHeaderUnlike).setVisibility(View.GONE)
            }
            // The hours grid is set up only for a non-empty list. A null or empty list leaves any
            // earlier adapter in place.
            if (thingsDetails.business_days != null) {
                if (thingsDetails.business_days!!.size > 0) {
                    // Lays the hours out in three columns.
                    manager = GridLayoutManager(curr_context, 3)
                    view!!.findViewById<RecyclerView>(R.id.rvHours).setLayoutManager(manager)
                    // Repopulating after a like/unlike must not duplicate the hours
                    arrworkinghours.clear()
                    arrworkinghours.addAll(thingsDetails.business_days!!)
                    adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                    view!!.findViewById<RecyclerView>(R.id.rvHours).setAdapter(adapterWorkingHours)
                }
            }

        }
    }

    /**
     * A missing key yields 0 for the ints and null for the strings. Without arguments, the title
     * is left as the layout sets it.
     */
    private fun intentData() {
        val bundle = arguments
        if (bundle != null) {
            parkID = bundle!!.getInt("ParkID")
            CatID = bundle!!.getInt("CatID")
            parkName = bundle!!.getString("ParkName")
            currCity = bundle!!.getString("cityModal")

            // The title shows the city when one is passed in, else parkName.
            view!!.findViewById<CircularBoldTextView>(R.id.tvTittle).setText(currCity ?: parkName)


        }
    }

    /**
     * Every view is routed to this fragment's onClick, which switches on the view id.
     */
    private fun setlistener() {
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)

        view!!.findViewById<ImageView>(R.id.btnHeaderUnlike).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnHeaderLike).setOnClickListener(this)
        view!!.findViewById<CircularMediumTextView>(R.id.btnCheckIn).setOnClickListener(this)
        view!!.findViewById<CircularMediumTextView>(R.id.btnWriteReview).setOnClickListener(this)
        view!!.findViewById<CircularMediumTextView>(R.id.btnGetDirections).setOnClickListener(this)

    }

    /**
     * Builds two tabs, media first and reviews second, which share one Bundle carrying TemplateId
     * = parkID. The childFragmentManager makes them children of this fragment.
     */
    private fun PagerPortion(pager: ViewPager) {
        val tabLayout = view!!.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL)
        val adapter = ViewPagerAdapter(childFragmentManager)
        val bundle = Bundle()
        bundle.putInt("TemplateId", parkID)
        var fragment: Fragment
        fragment = MediaFragment()
        fragment.arguments = bundle

        adapter.addFragment(fragment, curr_activity.getString(R.string.media))

        fragment = ReviewsFragment()
        fragment.arguments = bundle

        adapter.addFragment(fragment, curr_activity.getString(R.string.reviews))

        adapter.notifyDataSetChanged()
        pager.setAdapter(adapter)
        // Called after the adapter is attached, so the tab titles come from the adapter's titles.
        view!!.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

    }


    fun getLati(): Double? {
        return lati
    }

    fun setLati(lati: Double?) {
        this.lati = lati
    }

    fun getLongitude(): Double? {
        return longitude
    }

    fun setLongitude(longitude: Double?) {
        this.longitude = longitude
    }


    /**
     * Every action except back needs a stored user. Without one, the login screen opens.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                curr_activity!!.onBackPressed()
            }

            // The unlike icon is visible while the place is not liked, so tapping it sends a like.
            R.id.btnHeaderUnlike -> {
                if (user != null) {
                    if (this::thingsDetails.isInitialized) callParkLike(thingsDetails!!)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            // The like icon is visible while the place is liked, so tapping it sends an unlike.
            R.id.btnHeaderLike -> {
                if (user != null) {
                    if (this::thingsDetails.isInitialized) callParkDislike(thingsDetails!!)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnCheckIn -> {
                if (user != null) {
                    callCheckInApi()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnWriteReview -> if (user != null) {
                showReviewPopup()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }

            R.id.btnGetDirections -> if (user != null) {
                // A coordinate of 0.0 counts as missing, and then nothing happens. For example,
                // 39.9 and 116.4 give "google.navigation:q=39.9,116.4".
                if (this::thingsDetails.isInitialized && thingsDetails.latitude != 0.0 && thingsDetails!!.longitude != 0.0) {
                    val uri = Uri.parse("google.navigation:q=" + thingsDetails!!.latitude + "," + thingsDetails!!.longitude)
                    if (uri != null) {
                        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
                        // Make the Intent explicit by setting the Google Maps package name
                        mapIntent.`package` = "com.google.android.apps.maps"
                        startActivity(mapIntent)
                    }
                }
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }

            R.id.btnMenu -> if (user != null) {
                Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
        }


    }

    /**
     * The dialog stays open when validation fails. It closes only when a post-review reply arrives
     * and parses. The rating is not validated, so zero stars passes.
     */
    private fun showReviewPopup() {
        val builder = AlertDialog.Builder(curr_context)
        val view = layoutInflater.inflate(R.layout.dialog_post_review, null, false)
        val et_feedback = view.findViewById<EditText>(R.id.et_feedback)
        val et_description = view.findViewById<EditText>(R.id.et_description)
        val btn_submit = view.findViewById<TextView>(R.id.btn_submit)
        val tvfeedback_error = view.findViewById<TextView>(R.id.tvfeedback_error)
        val tvdescription_error = view.findViewById<TextView>(R.id.tvdescription_error)
        val rb_rating = view.findViewById<RatingBar>(R.id.rb_rating)
        builder.setView(view)
        val dialog = builder.create()

        btn_submit.setOnClickListener {

            if (dialogUpValidation(et_feedback, et_description, rb_rating, tvfeedback_error, tvdescription_error)) {
                callThemeParkPostReview(et_feedback, et_description, rb_rating, dialog)
            }
        }

        dialog.show()
    }

    /**
     * Both fields are checked on every tap, so both error labels update together. It returns false
     * if either field is empty, and both labels use the same message.
     */
    fun dialogUpValidation(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, tvfeedback_error: TextView, tvdescription_error: TextView): Boolean {
        var status = true
        val description = et_feedback.getText().toString()
        val content = et_description.getText().toString()


        if (RegExp.chkEmpty(description)) {
            tvfeedback_error.setText(getString(R.string.feedback_error))
            tvfeedback_error.setVisibility(View.VISIBLE)
            status = false

        } else {
            tvfeedback_error.setVisibility(View.GONE)
        }
        if (RegExp.chkEmpty(content)) {
            tvdescription_error.setText(getString(R.string.feedback_error))
            tvdescription_error.setVisibility(View.VISIBLE)
            status = false
        } else {
            tvdescription_error.setVisibility(View.GONE)
        }

        return status

    }

    /**
     * The request sends et_description's text as feedback and et_feedback's text as description.
     * The rating is sent as its float text, for example 3.5 becomes "3.5".
     */
    fun callThemeParkPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog) {
        val feedback = et_description.getText().toString()
        val description = et_feedback.getText().toString()
        val rating = rb_rating.getRating().toString()

        val callThemeParkPostReview = APIClient.getClientV2().ThemeParkPostReview(MyAppSession.getLocale(), parkID.toString(), rating, feedback, description)

        // The dialog is dismissed inside the reply handler. A reply that fails to parse leaves it
        // open for another try.
        APIClient.getResponse(callThemeParkPostReview, curr_activity, this@ThingsToDoDetailsFragment, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {

                if (isAdded && response != null) {
                    try {
                        val globalResponse = JSONObject(response)
                        val message = globalResponse.optString("message")
                        AppUtils.showToast(curr_activity, message, true)
                        dialog.dismiss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }


    /**
     * Only shows the server's message. The visit count on screen is not refreshed.
     */
    private fun callCheckInApi() {

        val callParkCheckIn = APIClient.getClientV2().ParkCheckIn(MyAppSession.getLocale(), parkID.toString())

        APIClient.getResponse(callParkCheckIn, curr_activity, this@ThingsToDoDetailsFragment, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {

                if (isAdded && response != null) {
                    try {
                        val globalResponse = JSONObject(response)
                        val message = globalResponse.optString("message")
                        AppUtils.showToast(curr_activity, message, true)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }


    /**
     * thingsDetails is passed in rather than read from the field, and the reply handler changes
     * that same object.
     */
    private fun callParkDislike(thingsDetails: Things) {
        val callParkUnLike = APIClient.getClientV2().ParkUnLike(MyAppSession.getLocale(), parkID.toString())

        APIClient.getResponse(callParkUnLike, curr_activity, this@ThingsToDoDetailsFragment, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {

                if (isAdded && response != null) {
                    try {
                        val globalResponse = JSONObject(response)
                        // The message is read but ignored. Any reply that parses updates the local
                        // state.
                        globalResponse.optString("message")
                        // A null or non-numeric likes value throws here, before is_liked changes,
                        // so the icons stay as they were.
                        var count: Int = Integer.parseInt(thingsDetails.likes!!)

                        thingsDetails.is_liked = "0"
                        // Decrements locally without re-fetching, for example "12" becomes "11".
                        // It then redraws through populateParkDetails, which swaps the icons.
                        thingsDetails.likes = (count - 1).toString() + ""

                        populateParkDetails(thingsDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    private fun callParkLike(thingsDetails: Things) {
        val callParkLike = APIClient.getClientV2().ParkLike(MyAppSession.getLocale(), parkID.toString())

        APIClient.getResponse(callParkLike, curr_activity, this@ThingsToDoDetailsFragment, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {

                if (isAdded && response != null) {
                    try {
                        val globalResponse = JSONObject(response)
                        globalResponse.optString("message")
                        // A null or non-numeric likes value throws here, before any change, so the
                        // icons stay as they were.
                        val count = Integer.parseInt(thingsDetails.likes!!)
                        thingsDetails.is_liked = "1"
                        // Increments locally, for example "12" becomes "13". It marks the place
                        // liked so the redraw shows the like icon.
                        thingsDetails.likes = (count + 1).toString() + ""

                        populateParkDetails(thingsDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Hides the parent's top bar while this screen is in front. It throws if the parent's view is
     * gone.
     */
    override fun onResume() {
        super.onResume()
        cityContainer.view!!.findViewById<RelativeLayout>(R.id.rl_top).visibility = View.GONE
    }

    /**
     * Restores the parent's top bar. This pairs with onResume, so the bar comes back whenever this
     * screen leaves the front.
     */
    override fun onPause() {
        super.onPause()
        cityContainer.view!!.findViewById<RelativeLayout>(R.id.rl_top).visibility = View.VISIBLE
    }

}
