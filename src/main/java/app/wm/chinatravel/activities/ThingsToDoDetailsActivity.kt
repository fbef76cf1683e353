/*
 * Shows the details of one place picked by the IDs in the launching intent. onCreate reads the
 * stored user and the intent extras, requests the details from the server, builds a two-tab pager
 * and wires the click handlers. The reply is parsed into a Things object, kept in thingsDetails
 * and drawn by populateParkDetails. Like and unlike call the API, then change that cached object
 * and redraw it instead of reloading. Actions that need an account send users with no stored
 * details to the login screen.
 */
package app.wm.chinatravel.activities

import android.annotation.SuppressLint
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
import app.wm.chinatravel.fragments.MediaFragment
import app.wm.chinatravel.fragments.ReviewsFragment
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

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_thingstododetails.*

import org.json.JSONObject

import retrofit2.Call

/**
 * The activity is its own click listener, so one onClick switches on the view id for every button
 * registered in setlistener.
 */
class ThingsToDoDetailsActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Both fields point at this activity and are handed to helpers that need an Activity or a
     * Context.
     */
    var curr_activity: Activity = this
    var curr_context: Context = this

    /**
     * Stays 0 when the intent has no "ParkID"; it is sent as the id in every API call and given to
     * both tab fragments as "TemplateId".
     */
    var parkID: Int = 0
    /**
     * 0 means no category, and callParkDetails then sends an empty string instead of "0".
     */
    var CatID: Int = 0
    var parkName: String? = null
    /**
     * Read only in onCreate; null is treated as signed out by every account action in onClick.
     */
    var user: User? = null

    lateinit var rootView: View
    /**
     * Set only after a details response parses, so onClick checks isInitialized before like,
     * unlike or directions; reading it earlier would throw.
     */
    lateinit var thingsDetails: Things;
    lateinit var manager: GridLayoutManager
    var longitude: Double? = null
    var lati: Double? = null
    /**
     * Backing list shared with adapterWorkingHours; it is cleared and refilled instead of
     * replaced.
     */
    internal var arrworkinghours: ArrayList<BusinessDays> = ArrayList()

    lateinit var adapterWorkingHours: AdapterWorkingHours

    /**
     * The order matters: the layout must be set before intentData writes tvTittle, and parkID and
     * CatID must be read before the details request and the pager use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_thingstododetails)

        user = MyAppPreferences.getInstance(curr_context).getUserDetails()
        intentData()
        callParkDetails()
        PagerPortion(findViewById<View>(R.id.Pager) as ViewPager?)
        setlistener()
    }

    private fun callParkDetails() {
        arrworkinghours.clear()
        // For example, CatID 5 sends "5", and CatID 0 sends "".
        val params: String = if (CatID != 0) CatID.toString() else ""

        val call : Call<String> = APIClient.clientV2.ParkDetails(MyAppSession.locale, parkID.toString(), params)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A null response is ignored, leaving the screen with only the title from the
                // intent.
                response?.let {
                    try {

                        // The details must sit under "data"; if that key is missing or the JSON is
                        // bad, the exception is only printed and thingsDetails stays unset.
                        val jsonObject = JSONObject(response).getJSONObject("data")
                        thingsDetails = Gson().fromJson(jsonObject.toString(), Things::class.java)
                        populateParkDetails(thingsDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })
    }

    /**
     * A null argument does nothing. It runs after the first load and again after each like or
     * unlike, on the same cached object.
     */
    private fun populateParkDetails(thingsDetails: Things?) {
        thingsDetails?.let {
            AppUtils.setText(tv_Name, thingsDetails?.name)
            AppUtils.setText(tv_rating, thingsDetails?.rating)
            // Counts are strings joined to a localized label, so reviews "12" shows as "12"
            // followed by a space and the reviews text.
            AppUtils.setText(tv_totalreviews, thingsDetails?.reviews + " " + curr_activity.getString(R.string.reviews))
            AppUtils.setText(tv_Address, thingsDetails?.address)
            AppUtils.setText(tvPhoneNo, thingsDetails?.phone_number)
            AppUtils.setText(tvEmail, thingsDetails?.email)
            AppUtils.setText(tvDescription, thingsDetails?.description)
            AppUtils.setText(tv_totalCheckIn, thingsDetails?.visits + " " + curr_activity.getString(R.string.peopleVisit))
            AppUtils.setText(tv_noofLikes, thingsDetails?.likes + " " + curr_activity.getString(R.string.likes))

            // Only is_reviewed equal to 1 hides the review button; any other value shows it.
            if (thingsDetails?.is_reviewed == 1) {
                btnWriteReview.visibility = View.GONE
            }else{
                btnWriteReview.visibility = View.VISIBLE
            }


            val imagePath = AppUtils.setImagePath(thingsDetails?.file, "ThemeParkList")
            AppUtils.loadImageCrop(imagePath, iv_Img, R.drawable.default_listing, 350, 1024)


            // Only is_liked exactly "0" shows btnHeaderUnlike, which invites the user to like. Any
            // other value shows btnHeaderLike, which removes the like.
            if (thingsDetails?.is_liked.equals("0")) {
                btnHeaderUnlike.visibility = View.VISIBLE
                btnHeaderLike.visibility = View.GONE
            } else {
                btnHeaderLike.visibility = View.VISIBLE
                btnHeaderUnlike.visibility = View.GONE
            }

            // When business_days is null or empty, the grid keeps whatever it showed before.
            // Otherwise a new three-column layout manager and adapter are attached on each call.
            if(thingsDetails?.business_days != null && thingsDetails.business_days!!.isNotEmpty()){
                // The details are repopulated after like/unlike, so the list is refilled rather than appended to
                arrworkinghours.clear()
                arrworkinghours.addAll(thingsDetails.business_days!!)
                manager = GridLayoutManager(curr_context, 3)
                rvHours.layoutManager = manager
                adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                rvHours.adapter = adapterWorkingHours
            }
        }
    }

    /**
     * Missing int extras default to 0, and a missing name leaves the title null.
     */
    private fun intentData() {

        if (intent != null) {
            parkID = intent.getIntExtra("ParkID", 0)
            CatID = intent.getIntExtra("CatID", 0)
            parkName = intent.getStringExtra("ParkName")
            tvTittle.text = parkName
        }

    }

    private fun setlistener() {
        ivBack.setOnClickListener(this)
        btnHeaderUnlike.setOnClickListener(this)
        btnHeaderLike.setOnClickListener(this)
        btnCheckIn.setOnClickListener(this)
        btnWriteReview.setOnClickListener(this)
        btnGetDirections.setOnClickListener(this)
    }

    /**
     * Both fragments get the same Bundle, holding only parkID, and the tabs are media first and
     * reviews second. The !! throws if R.id.Pager is not found.
     */
    private fun PagerPortion(pager: ViewPager?) {
        val tab_layout = findViewById<View>(R.id.tab_layout) as TabLayout
        tab_layout.setTabGravity(TabLayout.GRAVITY_FILL)
        val adapter = ViewPagerAdapter(supportFragmentManager)
        val bundle = Bundle()
        bundle.putInt("TemplateId", parkID)
        var media = MediaFragment()
        media.arguments = bundle
        adapter.addFragment(media,curr_activity.getString(R.string.media))
        var reviews = ReviewsFragment()
        reviews.arguments = bundle
        adapter.addFragment(reviews,curr_activity.getString(R.string.reviews))
        adapter.notifyDataSetChanged()
        pager!!.adapter = adapter
        tab_layout.setupWithViewPager(pager)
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
     * Every account action first checks user and opens the login screen when it is null.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> curr_activity.onBackPressed()
            // The unlike button is shown while the place is not liked, so it calls callParkLike,
            // and the like button calls callParkDislike. Taps made before the details load do
            // nothing.
            R.id.btnHeaderUnlike -> if (user != null) { if (::thingsDetails.isInitialized) callParkLike(thingsDetails) } else MyAppSession.openLoginActivity(curr_activity)
            R.id.btnHeaderLike -> if (user != null) { if (::thingsDetails.isInitialized) callParkDislike(thingsDetails) } else MyAppSession.openLoginActivity(curr_activity)
            R.id.btnCheckIn -> if (user != null) {
                callCheckInApi()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.btnWriteReview -> if (user != null) {
                showReviewPopup()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.btnGetDirections -> if (user != null) {
                // Runs only when the details are loaded and neither coordinate is 0.0. For
                // example, latitude 31.2 and longitude 121.5 build
                // "google.navigation:q=31.2,121.5".
                if (::thingsDetails.isInitialized && thingsDetails?.latitude != 0.0 && thingsDetails?.longitude != 0.0) {
                    val gmmIntentUri = Uri.parse("google.navigation:q=" + thingsDetails?.latitude + "," + thingsDetails?.longitude)

                    if (gmmIntentUri != null) {
                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        // Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps")
                        // Attempt to start an activity that can handle the Intent
                        startActivity(mapIntent)
                    }
                }
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.btnCall -> if (user != null) {
                Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
        }
    }


    /**
     * The dialog stays open when validation fails, so the error labels can be seen; it closes only
     * in the post's response handler.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun showReviewPopup() {

        val builder = AlertDialog.Builder(curr_context)
        val dialogView = layoutInflater.inflate(R.layout.dialog_post_review, null, false)
        val et_feedback = dialogView.findViewById<EditText>(R.id.et_feedback)
        val et_description = dialogView.findViewById<EditText>(R.id.et_description)
        val tv_post = dialogView.findViewById<TextView>(R.id.tv_post)
        val tvfeedback_error = dialogView.findViewById<TextView>(R.id.tvfeedback_error)
        val tvdescription_error = dialogView.findViewById<TextView>(R.id.tv_post_error)
        val rb_rating = dialogView.findViewById<RatingBar>(R.id.rb_rating)

        builder.setView(dialogView)
        val dialog = builder.create()

        tv_post.setOnClickListener {
            if (dialogUpValidation(et_feedback, et_description, rb_rating, tvfeedback_error, tvdescription_error)) {
                callThemeParkPostReview(et_feedback, et_description, rb_rating, dialog)
            }
        }
        dialog.show()
    }

    /**
     * Both fields are checked, not just the first to fail, so both error labels update on one tap;
     * the result is true only when neither field is empty by RegExp.chkEmpty.
     */
    fun dialogUpValidation(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, tvfeedback_error: TextView, tvdescription_error: TextView): Boolean {
        var isvalid = true
        val feedback = et_feedback.text.toString()
        val description = et_description.text.toString()
        if (RegExp.chkEmpty(feedback)) {
            isvalid = false
            tvfeedback_error.text = getString(R.string.feedback_error)
            tvfeedback_error.visibility = View.VISIBLE
        } else {
            tvfeedback_error.visibility = View.GONE
        }

        if (RegExp.chkEmpty(description)) {
            isvalid = false
            tvdescription_error.text = getString(R.string.feedback_error)
            tvdescription_error.visibility = View.VISIBLE
        } else {
            tvdescription_error.visibility = View.GONE
        }
        return isvalid
    }

    /**
     * RatingBar.getRating returns a float, so four stars is sent as "4.0" and three and a half as
     * "3.5". The server's "message" is shown as a toast, and the dialog is dismissed only after
     * the reply parses as JSON.
     */
    fun callThemeParkPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog) {
        val description = et_description.text.toString()
        val feedback = et_feedback.text.toString()
        val rating = rb_rating.rating.toString()
        val call : Call<String> = APIClient.clientV2.ThemeParkPostReview(MyAppSession.locale, parkID.toString(), rating, description, feedback)
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    try {

                        val jsonObject = JSONObject(response)
                        val message = jsonObject.optString("message")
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
     * Only shows the server's message; the shown visit count is not changed, so it stays as loaded
     * until the details are fetched again.
     */
    private fun callCheckInApi() {
        val call : Call<String> = APIClient.clientV2.ParkCheckIn(MyAppSession.locale, parkID.toString())
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    try {

                        val jsonObject = JSONObject(response)
                        val message = jsonObject.optString("message")
                        AppUtils.showToast(curr_activity, message, true)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })
    }

    /**
     * The parameter is the same cached object that onClick passes in, so the changes here show in
     * thingsDetails. It applies once any non-null reply parses as JSON, with no check of the
     * reply's content.
     */
    private fun callParkDislike(thingsDetails: Things) {

        val call : Call<String> = APIClient.clientV2.ParkUnLike(MyAppSession.locale, parkID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    try {

                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        // For example, likes "10" becomes "9" and is_liked becomes "0", so the
                        // redraw shows the unlike button. A null or non-numeric likes throws, is
                        // caught, and leaves the object unchanged.
                        val oldLikes = Integer.parseInt(thingsDetails.likes!!)
                        thingsDetails.is_liked = "0"
                        thingsDetails.likes = (oldLikes - 1).toString()
                        populateParkDetails(thingsDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })
    }

    /**
     * Mirrors callParkDislike on the same cached object and under the same condition: any non-null
     * reply that parses as JSON.
     */
    private fun callParkLike(thingsDetails: Things) {
        val call : Call<String> = APIClient.clientV2.ParkLike(MyAppSession.locale, parkID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    try {

                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        // For example, likes "10" becomes "11" and is_liked becomes "1", so the
                        // redraw shows the like button. A null or non-numeric count throws and is
                        // caught, with no change made.
                        val oldLikes = Integer.parseInt(thingsDetails.likes!!)
                        thingsDetails.is_liked = "1"
                        thingsDetails.likes = (oldLikes + 1).toString()
                        populateParkDetails(thingsDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

        })
    }


}
