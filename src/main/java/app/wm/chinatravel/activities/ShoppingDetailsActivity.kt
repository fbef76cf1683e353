/*
 * Shows the details of one shopping venue on the tour details layout. It reads the venue ID,
 * category and name from the launching Intent, fetches the details and fills the header, contact
 * fields, like state and working-hours grid, while a pager holds media and reviews fragments keyed
 * by the same ID. Clicks are routed through onClick, which sends users without a stored profile to
 * login. Like and unlike replies change the held Tours object locally and render it again through
 * populateShoppingDetails, so that method must give the same result when called many times.
 * shoppingDetails exists only after a details reply parses, so click handlers check isInitialized
 * first.
 */
package app.wm.chinatravel.activities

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
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.custom_ui.CircularMediumTextView
import app.wm.chinatravel.fragments.TourMediaFragment
import app.wm.chinatravel.fragments.TourReviewsFragment
import app.wm.chinatravel.modal.BusinessDays
import app.wm.chinatravel.modal.Tours
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RegExp

import com.google.gson.Gson

import org.json.JSONObject

import retrofit2.Call

/**
 * Acts as the click listener for every header and action view registered in setlistener.
 */
class ShoppingDetailsActivity : LocalizeActivity(), View.OnClickListener {
    lateinit var adapterWorkingHours: AdapterWorkingHours
    /**
     * Stays 0 when the Intent has no "ShoppingID" extra, and is sent as a string in every API
     * call.
     */
    var shoppingID = 0
    /**
     * 0 means no category: the details request then gets an empty string instead of the number.
     */
    var CatID = 0
    var shoppingName: String? = null
    /**
     * Assigned only when a details reply parses, so reading it earlier throws, which is why
     * onClick checks ::shoppingDetails.isInitialized.
     */
    lateinit var shoppingDetails: Tours
    lateinit var rootView: View
    /**
     * Both fields point at this activity and are used wherever an Activity or a Context is needed.
     */
    var curr_activity: Activity = this
    var curr_context: Context = this
    /**
     * Assigned only in onCreate, so every login check in onClick uses the state read when the
     * screen was created; null sends the user to login.
     */
    var user: User? = null

    /**
     * Backs the working-hours adapter and is cleared and refilled on each populate.
     */
    internal var arrworkinghours: ArrayList<BusinessDays> = ArrayList()
    lateinit var manager: GridLayoutManager
    /**
     * setContentView must come before intentData, because intentData writes the title into
     * tvTittle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tour_details)

        user = MyAppPreferences.getInstance(curr_context).userDetails
        intentData()
        // Depends on shoppingID and CatID, which intentData has just set.
        callShoppingDetails();
        val pager = findViewById<View>(R.id.Pager) as ViewPager?
        PagerPortion(pager)
        setlistener()


    }

    private fun callShoppingDetails() {
        // A CatID of 7 is sent as "7", while a CatID of 0 is sent as "".
        val call = APIClient.getClientV2().TourDetails(MyAppSession.getLocale(), shoppingID.toString(), if (CatID!=0) CatID.toString() else "" )
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A null reply is ignored. A parse failure is only printed, so placeholders stay
                // shown and shoppingDetails stays uninitialized.
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        // The venue is expected under the "data" key; without it getJSONObject
                        // throws and the catch below handles it.
                        shoppingDetails = Gson().fromJson<Tours>(jsonObject.getJSONObject("data").toString(), Tours::class.java)
                        populateShoppingDetails(shoppingDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

    }

    /**
     * Runs after the first load and again after each like or unlike, writing every field back into
     * its view; a null argument does nothing.
     */
    private fun populateShoppingDetails(shoppingDetails: Tours?) {
        if (shoppingDetails != null) {
            AppUtils.setText(findViewById<View>(R.id.tv_CityName) as CircularBoldTextView, shoppingDetails.name)
            AppUtils.setText(findViewById<View>(R.id.tv_rating) as CircularBookTextView, shoppingDetails.average_rating)
            // Counts are shown as the server's value, a space and a localized label; for example
            // "12" with the reviews label.
            AppUtils.setText(findViewById<View>(R.id.tv_totalreviews) as CircularBookTextView, shoppingDetails.total_reviews + " " + curr_activity.getString(R.string.reviews))

            AppUtils.setText(findViewById<View>(R.id.tvLocationName) as CircularMediumTextView, shoppingDetails.address)
            AppUtils.setText(findViewById<View>(R.id.tvPhoeno) as CircularMediumTextView, shoppingDetails.phone_number)
            AppUtils.setText(findViewById<View>(R.id.tvEmail) as CircularMediumTextView, shoppingDetails.email)
            AppUtils.setText(findViewById<View>(R.id.tvDescription) as TextView, shoppingDetails.description)
            AppUtils.setText(findViewById<View>(R.id.tv_totalCheckIn) as CircularMediumTextView, shoppingDetails.total_visits + " " + curr_activity.getString(R.string.peopleVisit))
            AppUtils.setText(findViewById<View>(R.id.tv_noofLikes) as CircularBookTextView, shoppingDetails.total_likes + " " + curr_activity.getString(R.string.likes))
            // The image path is built with the "Malls" folder, and default_listing is passed as
            // the placeholder drawable.
            AppUtils.loadImageCrop(AppUtils.setImagePath(shoppingDetails.file, "Malls"), findViewById<View>(R.id.iv_Img) as ImageView, R.drawable.default_listing, 350, 512)

            // The write-review button is hidden only when is_reviewed is exactly 1, and any other
            // value shows it.
            if (shoppingDetails.is_reviewed == 1) {
                (findViewById<View>(R.id.btnWriteReviews) as CircularMediumTextView).visibility = View.GONE
            } else {
                (findViewById<View>(R.id.btnWriteReviews) as CircularMediumTextView).visibility = View.VISIBLE

            }

            // When is_liked is "0", the unlike icon is shown and clicking it likes the venue. Any
            // other value shows the like icon, and clicking that unlikes.
            if (shoppingDetails.is_liked.equals("0")) {
                (findViewById<View>(R.id.btnHeaderUnlike) as ImageView).visibility = View.VISIBLE
                (findViewById<View>(R.id.btnHeaderLike) as ImageView).visibility = View.GONE
            } else {
                (findViewById<View>(R.id.btnHeaderLike) as ImageView).visibility = View.VISIBLE
                (findViewById<View>(R.id.btnHeaderUnlike) as ImageView).visibility = View.GONE
            }
            // A null or empty hours list leaves the grid and arrworkinghours as they were before.
            val mData = shoppingDetails.business_days
            if (mData != null) {
                if (mData.size > 0) {
                    // Lays out the working hours in three columns.
                    manager = GridLayoutManager(curr_context, 3)
                    (findViewById<View>(R.id.rvHours) as RecyclerView).layoutManager = manager
                    // Repopulating after a like/unlike must not duplicate the hours
                    arrworkinghours.clear()
                    arrworkinghours.addAll(mData)
                    // A new adapter is built on each populate over the shared, refilled list.
                    adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                    (findViewById<View>(R.id.rvHours) as RecyclerView).adapter = adapterWorkingHours
                }
            }

        }
    }

    /**
     * Missing int extras default to 0. The title is filled from the name extra at once, before any
     * network data is shown.
     */
    private fun intentData() {
        if (intent != null) {
            shoppingID = intent.getIntExtra("ShoppingID", 0)
            CatID = intent.getIntExtra("CatID", 0)
            shoppingName = intent.getStringExtra("ShoppingName")
            (findViewById<View>(R.id.tvTittle) as CircularBoldTextView).text = shoppingName

        }
    }

    /**
     * Every registered view is handled by the when branch in onClick.
     */
    private fun setlistener() {
        (findViewById<View>(R.id.ivBack) as ImageView).setOnClickListener(this)
        (findViewById<View>(R.id.btnHeaderUnlike) as ImageView).setOnClickListener(this)
        (findViewById<View>(R.id.btnHeaderLike) as ImageView).setOnClickListener(this)
        (findViewById<View>(R.id.btnCheckIn) as LinearLayout).setOnClickListener(this)
        (findViewById<View>(R.id.btnWriteReviews) as CircularMediumTextView).setOnClickListener(this)
        (findViewById<View>(R.id.btnGetDirections) as CircularMediumTextView).setOnClickListener(this)
        (findViewById<View>(R.id.btn_Options) as ImageView).setOnClickListener(this)

    }

    /**
     * Builds the two tabs, media and then reviews, in that order. Both fragments get the same
     * Bundle, with shoppingID under "TemplateId".
     */
    private fun PagerPortion(pager: ViewPager?) {
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        val adapter = ViewPagerAdapter(supportFragmentManager)
        val bundle = Bundle()
        bundle.putInt("TemplateId", shoppingID)
        val frg: Fragment?
        frg = TourMediaFragment()
        frg.arguments = bundle
        adapter.addFragment(frg, curr_activity.getString(R.string.media))
        val review = TourReviewsFragment()
        review.arguments = bundle
        adapter.addFragment(review, curr_activity.getString(R.string.reviews))
        // The !! throws if the layout has no Pager view.
        pager!!.adapter = adapter
        (findViewById<View>(R.id.tab_layout) as TabLayout).setupWithViewPager(pager)
        // The listener's callbacks are all empty, so page changes trigger nothing.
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
     * Every action except back needs a non-null user; otherwise the login screen is opened
     * instead.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> curr_activity.onBackPressed()

            // Before the details have loaded, like and unlike clicks are ignored, because there is
            // no object to update.
            R.id.btnHeaderUnlike -> if (user != null) {
                if (::shoppingDetails.isInitialized) callShoppingLike(shoppingDetails)
            } else MyAppSession.openLoginActivity(curr_activity)
            R.id.btnHeaderLike -> if (user != null) {
                if (::shoppingDetails.isInitialized) callShoppingDislike(shoppingDetails)
            } else MyAppSession.openLoginActivity(curr_activity)

            R.id.btnCheckIn -> if (user != null) callCheckInApi() else MyAppSession.openLoginActivity(curr_activity)

            R.id.btnWriteReviews -> if (user != null) showReviewPopup() else MyAppSession.openLoginActivity(curr_activity)

            R.id.btnGetDirections -> {
                if (user != null) {
                    // A coordinate of exactly 0.0 counts as missing. For example, latitude 31.2
                    // with longitude 0.0 starts no navigation.
                    if (::shoppingDetails.isInitialized && shoppingDetails.latitude != 0.0) {
                        if (shoppingDetails.longitude != 0.0) {
                            // Produces a navigation URI such as "google.navigation:q=31.2,121.4".
                            val gmmIntentUri = Uri.parse("google.navigation:q=" + shoppingDetails.latitude + "," + shoppingDetails.longitude)
                            if (gmmIntentUri != null) {
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                // Limits the intent to the Google Maps app package.
                                mapIntent.setPackage("com.google.android.apps.maps")
                                startActivity(mapIntent)
                            }

                        }
                    }
                } else MyAppSession.openLoginActivity(curr_activity)
            }
            // The options button only shows the coming-soon toast.
            R.id.btn_Options -> if (user != null) Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show() else MyAppSession.openLoginActivity(curr_activity)
        }
    }

    /**
     * Builds the review dialog. Post validates the fields first, and the dialog closes only when
     * callMallPostReview gets a parsed reply.
     */
    private fun showReviewPopup() {

        val dialog = android.support.v7.app.AlertDialog.Builder(curr_context)
        val dialogView = layoutInflater.inflate(R.layout.dialog_post_review, null, false)
        val et_feedback: EditText
        val et_description: EditText
        val rb_rating: RatingBar
        val tvfeedback_error: TextView
        val tvdescription_error: TextView
        val Btnpost: TextView
        et_feedback = dialogView.findViewById<View>(R.id.et_feedback) as EditText
        et_description = dialogView.findViewById<View>(R.id.et_description) as EditText
        Btnpost = dialogView.findViewById<View>(R.id.btnSave) as TextView
        tvfeedback_error = dialogView.findViewById<View>(R.id.tvfeedback_error) as TextView
        tvdescription_error = dialogView.findViewById<View>(R.id.tvdescription_error) as TextView
        rb_rating = dialogView.findViewById<View>(R.id.rb_rating) as RatingBar

        dialog.setView(dialogView)
        val alertDialog = dialog.create()

        Btnpost.setOnClickListener {
            if (dialogUpValidation(et_feedback, et_description, rb_rating, tvfeedback_error, tvdescription_error))
                callMallPostReview(et_feedback, et_description, rb_rating, alertDialog)
        }

        alertDialog.show()
    }

    /**
     * Sends the review. The rating float is sent as text, so 3.5 stars becomes "3.5".
     */
    fun callMallPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog) {

        val description = et_description.text.toString()
        val feedback = et_feedback.text.toString()
        val rating = rb_rating.rating.toString()

        val call = APIClient.getClientV2().MallPostReview(MyAppSession.getLocale(), shoppingID.toString(), rating, description, feedback)
        // On a reply, the server's "message" is shown as a toast and the dialog is dismissed. A
        // null reply leaves the dialog open.
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {

                        val jsonObject = JSONObject(response)
                        val msg = jsonObject.optString("message")
                        AppUtils.showToast(curr_activity, msg, true)
                        dialog.dismiss()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Returns true only when both texts are filled. If feedback is filled but description is
     * empty, cancel becomes true and then false, so the result is false. An empty feedback gives
     * false whatever the description is.
     */
    fun dialogUpValidation(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, tvfeedback_error: TextView, tvdescription_error: TextView): Boolean {
        var cancel = false
        val feedback = et_feedback.text.toString()
        val description = et_description.text.toString()

        if (RegExp.chkEmpty(feedback)) {
            tvfeedback_error.text = getString(R.string.feedback_error)
            tvfeedback_error.visibility = View.VISIBLE
            cancel = false
        } else {
            tvfeedback_error.visibility = View.GONE
            cancel = true
        }

        if (RegExp.chkEmpty(description)) {
            // The description error uses the same feedback_error string as the feedback field.
            tvdescription_error.text = getString(R.string.feedback_error)
            tvdescription_error.visibility = View.VISIBLE
            cancel = false
        } else {
            tvdescription_error.visibility = View.GONE
        }

        return cancel
    }


    /*---POST Check In --*/
    private fun callCheckInApi() {
        // Records a check-in for this venue and shows the server's "message" text as a toast.
        val call = APIClient.getClientV2().TourCheckIn( MyAppSession.getLocale(), shoppingID.toString())
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if(response!=null)
                {
                    try {
                        val jsonObject = JSONObject(response)
                        val msg = jsonObject.optString("message")
                        AppUtils.showToast(curr_activity, msg, true)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

    }

    /*---- Dis Like Mall ---*/
    private fun callShoppingDislike(shoppingDetails: Tours) {
        // The like count is changed locally instead of fetching the details again. For example,
        // total_likes "5" becomes "4", is_liked becomes "0", and the views are then drawn again.
        val call = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), shoppingID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        // A null or non-numeric total_likes throws here. The catch then skips the
                        // local update, so the icons stay as they were.
                        val likes = Integer.parseInt(shoppingDetails.total_likes!!)
                        shoppingDetails.is_liked = "0"
                        shoppingDetails.total_likes = (likes - 1).toString()
                        populateShoppingDetails(shoppingDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /*---- Like Mall ---*/
    private fun callShoppingLike(shoppingDetails: Tours) {
        // This mirrors the dislike call. For example, total_likes "5" becomes "6" and is_liked
        // becomes "1" before the views are drawn again.
        val call = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), shoppingID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        val likes = Integer.parseInt(shoppingDetails.total_likes!!)
                        shoppingDetails.is_liked = "1"
                        shoppingDetails.total_likes = (likes + 1).toString()
                        populateShoppingDetails(shoppingDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }


}
