/*
 * Shows one restaurant's detail screen. The restaurant ID, category and name come from the
 * launching intent. The record is then fetched from the server and fills the header, contact
 * fields, counts, like state and a three-column grid of business days. A pager with media and
 * reviews fragments is built from the same ID. Like, unlike, check-in and review posting each send
 * their own request. Like and unlike change the cached Restaurant in place and re-run the populate
 * step, so the screen updates without a second fetch. Every button except back needs a stored user
 * and opens the login screen otherwise.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.RestaurantMediaFragment
import app.wm.chinatravel.fragments.RestaurantReviewsFragment
import app.wm.chinatravel.modal.BusinessDays
import app.wm.chinatravel.modal.Restaurant
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_restaurantdetails.*

import org.json.JSONObject

import retrofit2.Call

/**
 * One onClick serves every button on the screen and dispatches on the view id.
 */
class RestaurantDetailsActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * Assigned only after the first details response parses. Click handlers check isInitialized
     * first, so a tap before the data arrives does nothing.
     */
    lateinit var restaurantDetails: Restaurant
    /**
     * 0 means no category was passed. callParkDetails then sends an empty string instead.
     */
    var CatID = 0
    var RestaurantID = 0
    var RestaurantName: String? = null
    /**
     * Read once in onCreate and not reloaded in this class. Null is treated as logged out.
     */
    var user: User? = null

    var curr_activity: Activity = this
    var curr_context: Context = this

    lateinit var manager: GridLayoutManager
    /**
     * Backing list handed to the hours adapter. It is cleared and refilled each time details are
     * populated.
     */
    internal var arrworkinghours: ArrayList<BusinessDays> = arrayListOf()
    lateinit var adapterWorkingHours: AdapterWorkingHours

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_restaurantdetails)

        user = MyAppPreferences.getInstance(curr_context).userDetails

        // Must run before callParkDetails and PagerPortion, because both read RestaurantID.
        // getIntExtra leaves it at 0 when the extra is absent.
        intentData()
        callParkDetails()

        PagerPortion(findViewById(R.id.Pager))

        setlistener()
    }


    private fun intentData() {
        if (intent != null) {
            RestaurantID = intent.getIntExtra("RestaurantID", 0)
            CatID = intent.getIntExtra("CatID", 0)
            RestaurantName = intent.getStringExtra("RestaurantName")
            // The title is set from the intent, so it shows before the network response arrives.
            tvTittle.text = RestaurantName
        }
    }


    private fun callParkDetails() {
        // CatID 5 gives "5". CatID 0 gives "", so the server gets no category.
        var strcatId = if (CatID != 0) CatID.toString() else ""

        val call: Call<String> = APIClient.getClientV2().RestaurantDetails(
                MyAppSession.locale, RestaurantID.toString()
                , strcatId)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(resp: String?) {
                if (resp != null) {
                    try {
                        // The restaurant sits under the "data" key. A missing key or bad JSON
                        // throws here, the exception is only printed, and the screen stays
                        // unfilled with restaurantDetails uninitialized.
                        val jsonObject = JSONObject(resp).getJSONObject("data")

                        restaurantDetails = Gson().fromJson(jsonObject.toString(), Restaurant::class.java)
                        populateRestaurantDetails(restaurantDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Called after the first load and again after each like or unlike. It rewrites every field
     * from the given object, so repeat calls only show the newer values.
     */
    private fun populateRestaurantDetails(restaurantDetails: Restaurant?) {
        if (restaurantDetails != null) {

            AppUtils.setText(tv_CityName, restaurantDetails.name)
            AppUtils.setText(tv_rating, restaurantDetails.average_rating)
            AppUtils.setText(tv_totalreviews, restaurantDetails.total_reviews + " " + curr_activity.getString(R.string.reviews))
            AppUtils.setText(tv_Address, restaurantDetails.address)
            AppUtils.setText(tvPhoeno, restaurantDetails.phone_number)
            AppUtils.setText(tvEmail, restaurantDetails.email)
            AppUtils.setText(tvDescription, restaurantDetails.description)

            // Only the value 1 hides the post-review button. Any other value shows it.
            if (restaurantDetails.is_reviewed == 1) {
                btnPostReviews.visibility = View.GONE
            } else {
                btnPostReviews.visibility = View.VISIBLE
            }

            AppUtils.setText(tv_totalCheckIn, restaurantDetails.total_visits + " " + curr_activity.getString(R.string.peopleVisit))
            AppUtils.setText(tv_noofLikes, restaurantDetails.total_likes + " " + curr_activity.getString(R.string.likes))


            val imgUrl = AppUtils.setImagePath(restaurantDetails.file, "Restaurants")
            AppUtils.loadImageCrop(imgUrl, iv_Img, R.drawable.default_listing, 140, 512)

            // Only "0" counts as not liked and shows the unlike-styled button, which sends a like
            // when tapped. Any other value, null included, shows the liked button.
            if (restaurantDetails.is_liked == "0") {
                btnHeaderUnlike.visibility = View.VISIBLE
                btnHeaderLike.visibility = View.GONE
            } else {
                btnHeaderLike.visibility = View.VISIBLE
                btnHeaderUnlike.visibility = View.GONE
            }

            // The grid is rebuilt only for a non-empty list. A null or empty list leaves whatever
            // grid was there before.
            if (restaurantDetails.business_days != null
                    && restaurantDetails.business_days!!.size > 0) {
                // Three columns, so seven business days fill three rows.
                manager = GridLayoutManager(curr_context, 3)

                rvHours.layoutManager = manager
                // Details are populated again after a like change, so drop the earlier hours first
                arrworkinghours.clear()
                arrworkinghours.addAll(restaurantDetails.business_days!!)
                adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                rvHours.adapter = adapterWorkingHours
            }
        }
    }

    /**
     * Both fragments get the same bundle, with RestaurantID under "TemplateId". Tabs appear in
     * adding order: media, then reviews. pager!! throws if the Pager view is absent.
     */
    private fun PagerPortion(pager: ViewPager?) {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        val adapter = ViewPagerAdapter(supportFragmentManager)

        var bundle = Bundle()
        bundle.putInt("TemplateId", RestaurantID)

        var fragment = RestaurantMediaFragment()
        fragment.arguments = bundle
        adapter.addFragment(fragment, curr_activity.getString(R.string.media))

        var fragment1 = RestaurantReviewsFragment()
        fragment1.arguments = bundle
        adapter.addFragment(fragment1, curr_activity.getString(R.string.reviews))


        pager!!.adapter = adapter
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)
        // Every callback is empty, so this listener changes nothing on page changes.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        })
    }

    /**
     * Routes all seven buttons to this activity's onClick.
     */
    private fun setlistener() {
        ivBack.setOnClickListener(this)
        btnHeaderUnlike.setOnClickListener(this)
        btnHeaderLike.setOnClickListener(this)
        btnBookaTabel.setOnClickListener(this)
        btnPostReviews.setOnClickListener(this)
        btnGetDirections.setOnClickListener(this)
        btn_Options.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // A logged-in user only gets a toast here. No request is sent.
            R.id.btn_Options -> {
                if (user != null) {
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }

            R.id.ivBack -> {
                curr_activity.onBackPressed()
            }
            // This button is visible when the restaurant is liked, so tapping it sends the unlike
            // request.
            R.id.btnHeaderLike -> {
                if (user != null) {
                    if (::restaurantDetails.isInitialized) callParkDislike(restaurantDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            // This button is visible when the restaurant is not liked, so tapping it sends the
            // like request.
            R.id.btnHeaderUnlike -> {
                if (user != null) {
                    if (::restaurantDetails.isInitialized) callParkLike(restaurantDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnGetDirections -> {
                if (user != null) {
                    // 0.0 in either coordinate is treated as no location. A latitude of 0.0 with a
                    // valid longitude still does nothing.
                    if (::restaurantDetails.isInitialized && restaurantDetails.latitude != 0.0 && restaurantDetails.longitude != 0.0) {
                        // Builds a turn-by-turn navigation URI and restricts the intent to the
                        // Google Maps package.
                        val gmmIntentUri = Uri.parse("google.navigation:q=${restaurantDetails.latitude},${restaurantDetails.longitude}")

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

            // This button sends the check-in request, not a booking.
            R.id.btnBookaTabel -> {
                if (user != null) {
                    callCheckInApi()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }

            R.id.btnPostReviews -> {
                if (user != null) {
                    showReviewPopup()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            else -> {
            }
        }
    }

    /**
     * The dialog closes only after a non-null response in callRestaurentPostReview. A failed
     * validation leaves it open with the error texts shown.
     */
    private fun showReviewPopup() {
        var builder = AlertDialog.Builder(curr_context)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_post_review, null)

        val et_feedback = dialogView.findViewById(R.id.et_feedback) as EditText
        val et_description = dialogView.findViewById(R.id.et_description) as EditText
        val btnPostReview = dialogView.findViewById(R.id.btnPostReview) as TextView
        val tvfeedback_error = dialogView.findViewById(R.id.tvfeedback_error) as TextView
        val tvdescription_error = dialogView.findViewById(R.id.tvdescription_error) as TextView
        val rb_rating = dialogView.findViewById(R.id.rb_rating) as RatingBar


        builder.setView(dialogView)
        val dialog = builder.create()

        btnPostReview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Despite the variable's name, dialogUpValidation returns true when both fields
                // are filled, and only then is the review posted.
                var iserror = dialogUpValidation(et_feedback, et_description, rb_rating, tvfeedback_error, tvdescription_error)

                if (iserror) {
                    callRestaurentPostReview(et_feedback, et_description, rb_rating, dialog)
                }
            }
        })

        dialog.show()
    }

    /**
     * The rating bar is not validated, so zero stars is posted as "0.0". Three and a half stars
     * becomes "3.5".
     */
    fun callRestaurentPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog) {
        var description = et_description.text.toString()
        var feedback = et_feedback.text.toString()
        var rating = rb_rating.rating.toString()

        val call: Call<String> = APIClient.getClientV2().RestaurentPostReview(
                MyAppSession.locale, RestaurantID.toString()
                , rating, description, feedback)
        // On a non-null response the server's "message" is shown as a toast and the dialog is
        // dismissed. The review list in the fragment is not refreshed from here.
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(resp: String?) {
                if (resp != null) {
                    try {
                        val param = JSONObject(resp).optString("message")
                        AppUtils.showToast(curr_activity, param, true)
                        dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    /**
     * Both fields are checked on every call, so both error labels can be visible at once. A field
     * that is now filled hides its earlier error.
     */
    fun dialogUpValidation(et_feedback: EditText, et_description: EditText,
                           rb_rating: RatingBar, tvfeedback_error: TextView,
                           tvdescription_error: TextView): Boolean {
        var isvalid = true

        var feedbacks = et_feedback.text.toString()
        var descriptions = et_description.text.toString()

        if (RegExp.chkEmpty(feedbacks)) {
            tvfeedback_error.text = getString(R.string.feedback_error)
            tvfeedback_error.visibility = View.VISIBLE
            isvalid = false
        } else {
            tvfeedback_error.visibility = View.GONE
        }

        if (RegExp.chkEmpty(descriptions)) {
            tvdescription_error.text = getString(R.string.feedback_error)
            tvdescription_error.visibility = View.VISIBLE
            isvalid = false
        } else {
            tvdescription_error.visibility = View.GONE
        }

        return isvalid
    }

    /**
     * Only shows the server's message. No local state or count changes after a check-in.
     */
    private fun callCheckInApi() {
        val call: Call<String> = APIClient.getClientV2().RestaurantCheckIn(
                MyAppSession.locale,
                RestaurantID.toString())
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(resp: String?) {
                if (resp != null) {
                    try {
                        val param = JSONObject(resp).optString("message")

                        AppUtils.showToast(curr_activity, param, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }


    /**
     * Takes the cached Restaurant, which is the same object the field holds. After a reply it
     * lowers the like count by one and re-populates the screen.
     */
    private fun callParkDislike(restaurantDetails: Restaurant) {
        val call: Call<String> = APIClient.getClientV2().restaurantUnLike(
                MyAppSession.locale,
                RestaurantID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(resp: String?) {
                if (resp != null) {
                    try {
                        // The message is read and discarded. Any non-null response is taken as
                        // success.
                        JSONObject(resp).optString("message")
                        // A null or non-numeric total_likes throws here, before is_liked changes,
                        // so the screen keeps its old state and the exception is only printed.
                        val totallikecount = restaurantDetails.total_likes!!.toInt()

                        restaurantDetails.is_liked = "0"
                        // "12" becomes "11". The count is not clamped, so "0" would become "-1".
                        restaurantDetails.total_likes = (totallikecount - 1).toString()

                        populateRestaurantDetails(restaurantDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Mirrors callParkDislike. The count goes up by one and is_liked becomes "1", which swaps the
     * header to the liked button.
     */
    private fun callParkLike(restaurantDetails: Restaurant) {
        val call: Call<String> = APIClient.getClientV2().restaurantLike(
                MyAppSession.locale,
                RestaurantID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(resp: String?) {
                if (resp != null) {
                    try {
                        JSONObject(resp).optString("message")
                        val totallikecount = restaurantDetails.total_likes!!.toInt()

                        restaurantDetails.is_liked = "1"
                        // "12" becomes "13", then populateRestaurantDetails redraws the count and
                        // the buttons.
                        restaurantDetails.total_likes = (totallikecount + 1).toString()

                        populateRestaurantDetails(restaurantDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

}
