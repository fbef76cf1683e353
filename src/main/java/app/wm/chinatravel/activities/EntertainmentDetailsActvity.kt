/*
 * Loads one place with TourDetails and fills the shared tour-details layout from the returned
 * Tours. Likes and check-ins go to their own calls. Media and reviews are two pager fragments, and
 * both get the same id under TemplateId. entertainmentDetails is null until the details load, and
 * populateDetails and the click handlers read it from there. After a like or unlike the screen
 * changes the held Tours and redraws it instead of loading it again. Every action except back
 * sends a user without a stored login to the login screen.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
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

import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_tour_details.*

import org.json.JSONObject

/**
 * Activity form of EntertainmentDetailsFragment, opened by AdapterEntertainment from activity
 * hosts with the extras EntertainmentID, CatID and EntertainmentName.
 */
class EntertainmentDetailsActvity : LocalizeActivity(), View.OnClickListener {

    private val currActivity: Activity = this
    /**
     * Read once in onCreate. A login made later on another screen is not seen until this activity
     * is recreated.
     */
    var user: User? = null
    var entertainmentDetails: Tours? = null
    internal var arrworkinghours = ArrayList<BusinessDays>()
    /**
     * Read from the extras before callEntertainmentDetails and setUpPager, because both send it. A
     * missing extra gives 0.
     */
    var EntertainmentID = 0
    var CatID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tour_details)
        user = MyAppPreferences.getInstance(currActivity).userDetails
        EntertainmentID = intent.getIntExtra("EntertainmentID", 0)
        CatID = intent.getIntExtra("CatID", 0)
        tvTittle.text = intent.getStringExtra("EntertainmentName")
        callEntertainmentDetails()
        setUpPager()
        for (v in listOf(ivBack, btnCheckIn, btnHeaderLike, btnHeaderUnlike, btnGetDirections, btn_Options)) v.setOnClickListener(this)
    }

    private fun callEntertainmentDetails() {
        val call = APIClient.getClientV2().TourDetails(MyAppSession.getLocale(), EntertainmentID.toString(), CatID.toString())
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        entertainmentDetails = Gson().fromJson(JSONObject(response).getJSONObject("data").toString(), Tours::class.java)
                        populateDetails()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun populateDetails() {
        // Also called after a like change, so every field is set again from the held object.
        val details = entertainmentDetails ?: return
        AppUtils.setText(tv_CityName, details.name)
        AppUtils.setText(tv_rating, details.average_rating)
        // The count and the label are joined with a space, for example 12 followed by the reviews
        // text.
        AppUtils.setText(tv_totalreviews, details.total_reviews.toString() + " " + getString(R.string.reviews))
        AppUtils.setText(tvLocationName, details.address)
        AppUtils.setText(tvPhoeno, details.phone_number)
        AppUtils.setText(tvEmail, details.email)
        AppUtils.setText(tvDescription, details.description)
        AppUtils.setText(tv_totalCheckIn, details.total_visits.toString() + " " + getString(R.string.peopleVisit))
        AppUtils.setText(tv_noofLikes, details.total_likes.toString() + " " + getString(R.string.likes))
        // The image path is built under the "Malls" folder and loaded cropped to 140 by 512, with
        // default_listing as the placeholder.
        AppUtils.loadImageCrop(AppUtils.setImagePath(details.file, "Malls"), iv_Img, R.drawable.default_listing, 140, 512)
        // The write-review button stays hidden in this activity.
        btnWriteReviews.visibility = View.GONE
        // While is_liked is "0", the control shown is btnHeaderUnlike, and it sends a like. Any
        // other value shows btnHeaderLike.
        btnHeaderUnlike.visibility = if (details.is_liked == "0") View.VISIBLE else View.GONE
        btnHeaderLike.visibility = if (details.is_liked == "0") View.GONE else View.VISIBLE
        // Hours are replaced only when the response has some. Otherwise the grid keeps what it
        // showed before.
        if (details.business_days != null && details.business_days!!.size > 0) {
            arrworkinghours.clear()
            arrworkinghours.addAll(details.business_days!!)
            // Three columns of business days.
            rvHours.layoutManager = GridLayoutManager(currActivity, 3)
            rvHours.adapter = AdapterWorkingHours(currActivity, arrworkinghours)
        }
    }

    private fun setUpPager() {
        tab_layout.tabGravity = TabLayout.GRAVITY_FILL
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // One Bundle serves both fragments, so each receives the same TemplateId.
        val b = Bundle()
        b.putInt("TemplateId", EntertainmentID)
        val media = TourMediaFragment()
        media.arguments = b
        adapter.addFragment(media, getString(R.string.media))
        val reviews = TourReviewsFragment()
        reviews.arguments = b
        adapter.addFragment(reviews, getString(R.string.reviews))
        Pager.adapter = adapter
        tab_layout.setupWithViewPager(Pager)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.ivBack) {
            onBackPressed()
            return
        }
        // Null while the details request is still running or after it failed. Like and directions
        // then do nothing, and check-in still runs.
        val details = entertainmentDetails
        // Every action except back needs a logged-in user.
        if (user == null) {
            MyAppSession.openLoginActivity(currActivity)
            return
        }
        when (v.id) {
            R.id.btnCheckIn -> callCheckIn()
            R.id.btnHeaderUnlike -> if (details != null) callLike(details, true)
            R.id.btnHeaderLike -> if (details != null) callLike(details, false)
            // Skipped when either coordinate is exactly 0.0. Otherwise the navigation intent is
            // sent only to the Google Maps app.
            R.id.btnGetDirections -> if (details != null && details.latitude != 0.0 && details.longitude != 0.0) {
                val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + details.latitude + "," + details.longitude))
                mapIntent.`package` = "com.google.android.apps.maps"
                startActivity(mapIntent)
            }
            R.id.btn_Options -> Toast.makeText(currActivity, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
        }
    }

    private fun callCheckIn() {
        // Only shows the server's message. The visit count on screen stays the same until the
        // details load again.
        val call = APIClient.getClientV2().TourCheckIn(MyAppSession.getLocale(), EntertainmentID.toString())
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        AppUtils.showToast(currActivity, JSONObject(response).optString("message"), true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /** like = true sends TourLike (the not-liked button), false sends TourUnLike. */
    private fun callLike(details: Tours, like: Boolean) {
        val api = APIClient.getClientV2()
        val call = if (like) api.TourLike(MyAppSession.getLocale(), EntertainmentID.toString())
        else api.TourUnLike(MyAppSession.getLocale(), EntertainmentID.toString())
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // Parsing the body only checks that it is JSON. A body that is not JSON
                        // throws, and the count stays as it was.
                        JSONObject(response)
                        // total_likes must be a numeric string. Null or text throws, and the catch
                        // leaves the view unchanged.
                        val likes = Integer.parseInt(details.total_likes!!)
                        details.is_liked = if (like) "1" else "0"
                        // For example, "12" becomes "13" after a like and "11" after an unlike,
                        // and the redraw swaps which button shows.
                        details.total_likes = (if (like) likes + 1 else likes - 1).toString()
                        populateDetails()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
