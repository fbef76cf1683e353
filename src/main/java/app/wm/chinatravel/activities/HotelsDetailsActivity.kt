/*
 * Shows one hotel's detail screen: it reads the hotel id, category and name from the launching
 * intent, then fires a details request and a first reviews request that run independently of each
 * other. The details response is parsed with Gson into hotelDetails and pushed into the views by
 * populateHotelDetails, which is called again after like or unlike to refresh the counters and
 * swap the like buttons. Reviews build up in arrRatings, and an endless scroll listener asks for
 * further pages by raising page. One onClick dispatches on view id, and every action except back
 * needs a stored user; without one it opens the login screen.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterAmenities
import app.wm.chinatravel.adapters.AdapterRatingReviews
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.BannerFragment
import app.wm.chinatravel.modal.Amenities
import app.wm.chinatravel.modal.Hotel
import app.wm.chinatravel.modal.RatingReviews
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.fragment_hoteldetails.*

import org.json.JSONObject

/**
 * Acts as its own click listener, so setlistener registers this object on each button and onClick
 * tells them apart by view id.
 */
class HotelsDetailsActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * Set only when the details response parses; onClick checks isInitialized before like, unlike
     * and directions, so taps that come before the response do nothing.
     */
    lateinit var hotelDetails: Hotel
    /**
     * Holds the "total" value from the most recent review page; each page response overwrites it.
     */
    private var totalCount = 0
    /**
     * Loaded once in onCreate from preferences; null is treated as logged out, and actions then
     * open the login screen.
     */
    var user: User? = null
    /**
     * Stays 0 when the intent has no "HotelID" extra; the requests send it as a string.
     */
    var hotelID = 0
    /**
     * 0 means no category, and callHotelDetails then sends an empty string instead of a number.
     */
    var catID = 0
    var hotelName: String? = null
    /**
     * Both curr_activity and context refer to this activity and are passed wherever an Activity or
     * Context is needed.
     */
    var curr_activity: Activity = this
    lateinit var adapterAmenities: AdapterAmenities
    lateinit var adapterRating: AdapterRatingReviews
    var context: Context = this
    /**
     * Filled by populateHotelDetails from the hotel's amenities and cleared before each refill.
     */
    var arrAmenities = ArrayList<Amenities>()
    /**
     * Shared by the first and the later review calls; each page is appended with addAll, so the
     * list grows across pages.
     */
    var arrRatings = ArrayList<RatingReviews>()
    lateinit var mLayoutManagesr3: LinearLayoutManager
    /**
     * The first request uses page 1; callMoreReviewApi increments before it requests, so the first
     * extra load asks for page 2.
     */
    private var page: Int = 1

    /**
     * Checked together with the list size before the scroll listener loads another page.
     */
    internal var isLoadMore = true

    /**
     * Order matters: intentData must run before the two API calls because both read hotelID, and
     * callHotelDetails also reads catID.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_hoteldetails)
        user = MyAppPreferences.getInstance(context).userDetails
        intentData()
        callHotelDetails()
        callReviewApi()
        setlistener()
    }

    /**
     * Requests the first review page and expects a body shaped like
     * {"data":{"data":[...],"total":n}}. The layout manager, adapter and scroll listener are only
     * created once that response arrives.
     */
    private fun callReviewApi() {
        var call = APIClient.getClientV2().HotelReviewList(MyAppSession.getLocale(), hotelID.toString(), page)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsnobject = JSONObject(response)
                        val objects = jsnobject.getJSONObject("data")
                        val carrers = objects.getJSONArray("data")
                        totalCount = objects.optInt("total")
                        // The TypeToken keeps the ArrayList<RatingReviews> generic type, so Gson
                        // builds RatingReviews objects and not plain maps.
                        val listType = object : TypeToken<ArrayList<RatingReviews>>() {}.type
                        val mData = Gson().fromJson<ArrayList<RatingReviews>>(carrers.toString(), listType)
                        if (mData != null) {
                            arrRatings.addAll(mData)
                        }

                        mLayoutManagesr3 = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                        rvReviews.layoutManager = mLayoutManagesr3
                        adapterRating = AdapterRatingReviews(context, arrRatings)
                        rvReviews.adapter = adapterRating

                        // A size above 9 means at least ten reviews are loaded; for example, a
                        // first page of 8 reviews never triggers a second request.
                        rvReviews.setOnScrollListener(object : EndlessRecyclerViewScrollListener(mLayoutManagesr3) {
                            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                                if (arrRatings.size > 9 && isLoadMore)
                                    callMoreReviewApi()
                            }
                        })
                    } catch (e: Exception) {
                        // A malformed body is only logged, and the review list stays as it was.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Raises page first and then requests it. On success the parsed reviews are appended to
     * arrRatings and the existing adapter is refreshed, without rebuilding the list.
     */
    fun callMoreReviewApi() {
        page++

        var call = APIClient.getClientV2().HotelReviewList(MyAppSession.getLocale(), hotelID.toString(), page)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsnobject = JSONObject(response)
                        val objects = jsnobject.getJSONObject("data")
                        val carrers = objects.getJSONArray("data")
                        totalCount = objects.optInt("total")
                        val listType = object : TypeToken<ArrayList<RatingReviews>>() {}.type
                        val mData = Gson().fromJson<ArrayList<RatingReviews>>(carrers.toString(), listType)
                        if (mData != null) {
                            arrRatings.addAll(mData)
                        }
                        // Refreshes the whole adapter after the append; adapterRating was created
                        // in callReviewApi, which must have succeeded before the scroll listener
                        // can call this.
                        adapterRating.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * The if has no braces, so only the hotelID read depends on the intent check; the category,
     * name and title lines always run.
     */
    private fun intentData() {
        if (intent != null)
            hotelID = intent.getIntExtra("HotelID", 0)
        catID = intent.getIntExtra("CatID", 0)
        hotelName = intent.getStringExtra("HotelName")
        // The title shows the name passed in the intent right away, before any details response
        // arrives.
        tvTittle.text = hotelName
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Turns a non-zero catID into its decimal string (5 becomes "5") and 0 into an empty string
     * before the details request.
     */
    private fun callHotelDetails() {
        var catId = if (catID != 0) "" + catID else ""
        var call = APIClient.getClientV2().HotelDetails(MyAppSession.getLocale(), hotelID.toString(), catId)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsnobject = JSONObject(response)
                        val objects = jsnobject.getJSONObject("data")
                        // Gson maps the inner "data" object onto Hotel; the result is kept in the
                        // field so the click handlers can use it later.
                        hotelDetails = Gson().fromJson(objects.toString(), Hotel::class.java)
                        populateHotelDetails(hotelDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Writes every hotel field into its view and can run more than once; like and unlike call it
     * again after changing is_liked and total_likes.
     */
    private fun populateHotelDetails(hotelDetails: Hotel?) {
        if (hotelDetails != null) {
            AppUtils.setText(tv_Name, hotelDetails?.name)
            AppUtils.setText(tv_rating, hotelDetails?.average_rating)
            // Joins the count and the localized label, so total_reviews 12 becomes "12" followed
            // by a space and the reviews string.
            AppUtils.setText(tv_totalreviews, "${hotelDetails?.total_reviews} ${curr_activity.getString(R.string.reviews)}")
            AppUtils.setText(tv_Address, hotelDetails?.address)
            AppUtils.setText(tvPhoneno, hotelDetails?.phone_number)
            AppUtils.setText(tvEmail, hotelDetails?.email)
            AppUtils.setText(tvDesc, hotelDetails?.description)
            // The text is built from currency and fee, and the next line hides the row that holds
            // it.
            AppUtils.setText(tv_HotelRent, hotelDetails?.currency + " " + hotelDetails?.fee)
            ll_rent.visibility = View.GONE
            AppUtils.setText(tvCheckInTime, hotelDetails?.check_in_time)
            AppUtils.setText(tvCheckOutTime, hotelDetails?.check_out_time)
            AppUtils.setText(tv_totalstar, hotelDetails?.hotel_rating)
            // is_reviewed equal to 1 hides the write-review button; any other value shows it.
            if (hotelDetails.is_reviewed == 1) {
                btnWriteReview.visibility = View.GONE
            } else {
                btnWriteReview.visibility = View.VISIBLE
            }
            AppUtils.setText(tv_totalCheckIn, "${hotelDetails?.total_visits} ${curr_activity.getString(R.string.peopleVisit)}")
            AppUtils.setText(tv_noofLikes, "${hotelDetails?.total_likes} ${curr_activity.getString(R.string.likes)}")
            // When is_liked is "0", the unlike-styled button is shown, and tapping it calls
            // callHotelLike; otherwise btnHeaderLike is shown, and tapping it calls
            // callHotelDislike.
            if (hotelDetails?.is_liked.equals("0")) {
                btnHeaderUnlike.visibility = View.VISIBLE
                btnHeaderLike.visibility = View.GONE
            } else {
                btnHeaderLike.visibility = View.VISIBLE
                btnHeaderUnlike.visibility = View.GONE
            }

            // Set Amenities Data
            var horizontalLayoutManagaer = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            rvAmenities.layoutManager = horizontalLayoutManagaer
            // An empty or null amenity list leaves the old adapter and list in place, because the
            // clear happens only inside this branch.
            if (hotelDetails.amenities != null && hotelDetails.amenities!!.size > 0) {
                arrAmenities.clear()
                arrAmenities.addAll(hotelDetails.amenities!!)
                adapterAmenities = AdapterAmenities(curr_activity, arrAmenities)
                rvAmenities.adapter = adapterAmenities
            }

            // The counter starts at the first image, so 4 images show "1/4" before any swipe.
            if (hotelDetails.images != null && hotelDetails.images.size > 0) {
                var Length = hotelDetails.images.size
                AppUtils.setText(tv_totalpic, "1" + "/" + Length)
                PagerPortion(hotelPager, hotelDetails.images)
            }
        }
    }


    /**
     * Builds one BannerFragment per image string, passed under the "dashboard" key, and attaches
     * them to the pager through a ViewPagerAdapter on the support fragment manager.
     */
    private fun PagerPortion(hotelPager: ViewPager?, images: ArrayList<String>) {
        var adapter = ViewPagerAdapter(supportFragmentManager)

        for (explore in images) {
            var mBundle = Bundle()
            mBundle.putString("dashboard", explore)
            var myFragment = BannerFragment()
            myFragment.arguments = mBundle
            adapter.addFragment(myFragment, "")
        }

        val dotscount = ArrayList<ImageView>()
        // The !! throws if the pager view is null; that exception is caught by the try block in
        // callHotelDetails's response handler.
        hotelPager!!.adapter = adapter
        adapter.notifyDataSetChanged()
        // The dot container and the old page listeners are cleared, so calling this again does not
        // stack a second counter listener.
        llDots.removeAllViews()
        hotelPager.clearOnPageChangeListeners()
        hotelPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // onPageScrolled reports the leftmost visible page, so swiping from the second to
                // the third of 4 images shows "2/4" until the third settles and then "3/4".
                AppUtils.setText(tv_totalpic, "" + (position + 1) + "/" + adapter.count)

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {

            }
        })
    }

    /**
     * Each gated branch checks user first; a null user always sends the tap to the login screen
     * instead of doing the action.
     */
    override fun onClick(v: View) {
        when (v.id) {

            // btnHeaderLike is visible only while the hotel is liked, so tapping it removes the
            // like.
            R.id.btnHeaderLike -> {
                if (user != null) {
                    if (::hotelDetails.isInitialized) callHotelDislike(hotelDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnHeaderUnlike -> {
                if (user != null) {
                    if (::hotelDetails.isInitialized) callHotelLike(hotelDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnWriteReview -> {
                if (user != null) {
                    showReviewPopup()
                } else {
                    MyAppSession.openLoginActivity(curr_activity);
                }
            }
            R.id.btnAddOrWatchList -> {
                if (user != null) {
                    Toast.makeText(context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnCheckIn -> {
                if (user != null) callCheckInApi() else MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.btnGetDirections -> {
                if (user != null) {
                    // A latitude or longitude of exactly 0.0 counts as no location, and the tap
                    // then does nothing.
                    if (::hotelDetails.isInitialized && hotelDetails?.latitude != 0.0 && hotelDetails?.longitude != 0.0) {
                        // Builds a google.navigation URI such as "google.navigation:q=31.2,121.4"
                        // and limits the intent to the Google Maps package.
                        val gmmIntentUri = Uri.parse("google.navigation:q=" + hotelDetails?.latitude + "," + hotelDetails?.longitude)
                        if (gmmIntentUri != null) {
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        }
                    }
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }

            // Back needs no login and only forwards to the activity's back handling.
            R.id.ivBack ->
                curr_activity.onBackPressed()
            else -> {
            }
        }
    }

    /**
     * The dialog is not closed by the post button; it stays open when validation fails and is only
     * dismissed by callHotelPostReview after a parsed response.
     */
    private fun showReviewPopup() {
        var alertDialog = AlertDialog.Builder(context)
        val view = layoutInflater.inflate(R.layout.dialog_post_review, null, false)
        var et_feedback = view.findViewById(R.id.et_feedback) as EditText
        var et_description = view.findViewById(R.id.et_description) as EditText
        var tvPost = view.findViewById(R.id.tvPost) as TextView
        var tvfeedback_error = view.findViewById(R.id.tvfeedback_error) as TextView
        var tvdescription_error = view.findViewById(R.id.tvdescription_error) as TextView
        var rb_rating = view.findViewById<RatingBar>(R.id.rb_rating) as RatingBar

        alertDialog.setView(view)
        val dialog = alertDialog.create()
        tvPost.setOnClickListener {
            var check = dialogUpValidation(et_feedback, et_description, rb_rating, tvfeedback_error, tvdescription_error)
            if (check) {
                callHotelPostReview(et_feedback, et_description, rb_rating, dialog)
            }
        }
        dialog.show()
    }

    /**
     * The description field's text is sent as the feedback argument, and the et_feedback text as
     * ratereview. The rating is the RatingBar float as text, so four stars send "4.0".
     */
    fun callHotelPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog) {
        var feedback = et_description.text.toString()
        var ratereview = et_feedback.text.toString()
        var reviewPoints = rb_rating.rating.toString()
        var call = APIClient.getClientV2().HotelPostReview(MyAppSession.getLocale(), hotelID.toString(), reviewPoints, feedback, ratereview)
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsnobject = JSONObject(response)
                        var message = jsnobject.optString("message")
                        AppUtils.showToast(curr_activity, message, true);
                        // The dismiss runs only when the response is non-null and parses as JSON;
                        // otherwise the dialog stays open with its text intact.
                        dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Both fields are always checked, so both error labels can show at once; both use the same
     * feedback_error string. It returns true only when RegExp.chkEmpty rejects neither field, and
     * the rating is not checked.
     */
    fun dialogUpValidation(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, tvfeedback_error: TextView, tvdescription_error: TextView): Boolean {
        var feedback = et_feedback.text.toString()
        var description = et_description.text.toString()

        var isFeeedback = false
        var isDescription = false

        if (RegExp.chkEmpty(feedback)) {
            tvfeedback_error.text = getString(R.string.feedback_error)
            tvfeedback_error.visibility = View.VISIBLE
        } else {
            tvfeedback_error.visibility = View.GONE
            isFeeedback = true
        }

        if (RegExp.chkEmpty(description)) {
            tvdescription_error.text = getString(R.string.feedback_error)
            tvdescription_error.visibility = View.VISIBLE
        } else {
            tvdescription_error.visibility = View.GONE
            isDescription = true
        }

        if (isFeeedback && isDescription)
            return true

        return false
    }

    /**
     * Sends a check-in for hotelID and shows the server's "message" text; no local counters
     * change.
     */
    private fun callCheckInApi() {
        var call = APIClient.getClientV2().HotelCheckIn(MyAppSession.getLocale(), hotelID.toString())
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsnobject = JSONObject(response)
                        var message = jsnobject.optString("message")
                        AppUtils.showToast(curr_activity, message, true);
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * After any parsed response, total_likes is parsed, lowered by one ("5" becomes "4") and
     * is_liked is set to "0"; re-running populateHotelDetails then swaps the buttons. A null or
     * non-numeric count throws inside the try, and the screen is left unchanged.
     */
    private fun callHotelDislike(hotelDetails: Hotel) {
        var call = APIClient.getClientV2().HotelUnLike(MyAppSession.getLocale(), hotelID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsnobject = JSONObject(response)
                        var message = jsnobject.optString("message")
                        val likes: String = hotelDetails.total_likes!!
                        var like = Integer.parseInt(likes)
                        hotelDetails.is_liked = "0"
                        like -= 1
                        hotelDetails.total_likes = "" + like
                        populateHotelDetails(hotelDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Mirror of callHotelDislike: it raises the parsed total_likes by one ("5" becomes "6"), sets
     * is_liked to "1" and redraws, so btnHeaderLike becomes the visible button.
     */
    private fun callHotelLike(hotelDetails: Hotel) {
        var call = APIClient.getClientV2().HotelLike(MyAppSession.getLocale(), hotelID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsnobject = JSONObject(response)
                        var message = jsnobject.optString("message")
                        val likes: String = hotelDetails.total_likes!!
                        var like = Integer.parseInt(likes)
                        hotelDetails.is_liked = "1"
                        like += 1
                        hotelDetails.total_likes = "" + like
                        populateHotelDetails(hotelDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Runs last in onCreate, after the content view is set, so every synthetic view reference it
     * touches already exists.
     */
    private fun setlistener() {
        ivBack!!.setOnClickListener(this)
        btnCheckIn.setOnClickListener(this)
        btnHeaderUnlike.setOnClickListener(this)
        btnHeaderLike.setOnClickListener(this)
        btnWriteReview.setOnClickListener(this)
        btnGetDirections.setOnClickListener(this)
    }
}
