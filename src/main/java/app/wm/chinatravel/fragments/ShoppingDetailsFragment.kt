/*
 * Shows one shopping place's details inside a parent fragment that is cast to CityContainer. On
 * view creation it reads the ShoppingID, CatID and ShoppingName arguments, requests the details,
 * fills the views from the parsed Tours object, builds the media and reviews tabs, and wires the
 * click handlers. The shoppingDetails field stays uninitialized until the details reply parses;
 * like, unlike and directions do nothing before then. Like and unlike change that same object
 * locally and redraw it. While the fragment is resumed, the parent's rl_top bar is hidden.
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
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.custom_ui.CircularMediumTextView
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
 * Acts as its own click listener for the header and action buttons; onClick tells them apart by
 * view id.
 */
class ShoppingDetailsFragment : Fragment(), View.OnClickListener {

    lateinit var rootView: View
    lateinit var adapterWorkingHours: AdapterWorkingHours
    /**
     * Stays 0 when no arguments are supplied, and 0 is then sent to the server as the id.
     */
    var shoppingID = 0
    var shoppingName: String? = null
    lateinit var manager: GridLayoutManager
    /**
     * Set only after a details reply parses; onClick checks isInitialized before any use.
     */
    lateinit var shoppingDetails: Tours
    var CatID = 0
    /**
     * Backing list for the hours grid; it is reused on every redraw, so it must be cleared before
     * refilling.
     */
    internal var arrworkinghours = ArrayList<BusinessDays>()

    lateinit var cityContainer: CityContainer
    lateinit var curr_activity: Activity
    lateinit var curr_Fragment: Fragment
    lateinit var curr_context: Context
    /**
     * Null means nobody is logged in; every click except back then opens the login screen.
     */
    var user: User? = null

    /**
     * parentFragment!! throws when the fragment is not nested in a parent, and the cast throws
     * when the parent is not a CityContainer. The user is read only here, so a later login is not
     * seen until the view is recreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_tour_details, container, false)
        curr_activity = requireActivity()
        curr_Fragment = parentFragment!!
        curr_context = requireContext()
        user = MyAppPreferences.getInstance(context).userDetails
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: it sets shoppingID and CatID, which both the details request and the tab
        // arguments depend on.
        intentData()
        callShoppingDetails()
        PagerPortion(requireView().findViewById<ViewPager>(R.id.Pager))
        setlistener()
    }

    /**
     * Sends the locale, place id and category id as strings. It parses the reply's "data" object
     * with Gson into Tours, then fills the views. isAdded drops replies that arrive after the
     * fragment is detached. A parse failure is only printed, which leaves shoppingDetails
     * uninitialized.
     */
    private fun callShoppingDetails() {
        val call = APIClient.getClientV2().TourDetails(MyAppSession.getLocale(), shoppingID.toString(), CatID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val dataObj = JSONObject(response).getJSONObject("data")
                            val gson = Gson()
                            shoppingDetails = gson.fromJson(dataObj.toString(), Tours::class.java)
                            populateShoppingDetails(shoppingDetails)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Used both for the first load and after like or unlike, so it resets every view instead of
     * assuming a blank layout; a null argument changes nothing.
     */
    private fun populateShoppingDetails(shoppingDetails: Tours?) {
        if (shoppingDetails != null) {
            AppUtils.setText(requireView().findViewById<CircularBoldTextView>(R.id.tv_CityName), shoppingDetails.name)
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tv_rating), shoppingDetails.average_rating)
            // The count and a localized label are joined with a space, so 12 reviews shows as "12
            // " followed by the reviews string; the same pattern is used for visits and likes
            // below.
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tv_totalreviews), shoppingDetails.total_reviews.toString() + " " + curr_activity!!.getString(R.string.reviews))
            AppUtils.setText(requireView().findViewById<CircularMediumTextView>(R.id.tvLocationName), shoppingDetails.address)
            AppUtils.setText(requireView().findViewById<CircularMediumTextView>(R.id.tvPhoeno), shoppingDetails.phone_number)
            AppUtils.setText(requireView().findViewById<CircularMediumTextView>(R.id.tvEmail), shoppingDetails.email)
            AppUtils.setText(requireView().findViewById<TextView>(R.id.tvDescription), shoppingDetails.description)
            AppUtils.setText(requireView().findViewById<CircularMediumTextView>(R.id.tv_totalCheckIn), shoppingDetails.total_visits.toString() + " " + curr_activity!!.getString(R.string.peopleVisit))
            AppUtils.setText(requireView().findViewById<CircularBookTextView>(R.id.tv_noofLikes), shoppingDetails.total_likes.toString() + " " + curr_activity!!.getString(R.string.likes))

            // The image path is built from the file name with "Malls" passed as the second
            // argument; default_listing is the placeholder.
            val imagepath = AppUtils.setImagePath(shoppingDetails.file, "Malls")
            AppUtils.loadImageCrop(imagepath, requireView().findViewById<ImageView>(R.id.iv_Img), R.drawable.default_listing, 350, 512)

            // A value of 1 hides the write-review button; any other value shows it again.
            if (shoppingDetails.is_reviewed == 1) {
                requireView().findViewById<CircularMediumTextView>(R.id.btnWriteReviews).visibility = View.GONE
            } else {
                requireView().findViewById<CircularMediumTextView>(R.id.btnWriteReviews).visibility = View.VISIBLE
            }

            // Compared as a string. "0" shows the unlike icon, whose tap sends a like. Any other
            // value, null included, shows the like icon.
            if (shoppingDetails.is_liked == "0") {
                requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.btnHeaderLike).visibility = View.GONE
            } else {
                requireView().findViewById<ImageView>(R.id.btnHeaderLike).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).visibility = View.GONE
            }

            val businessDays = shoppingDetails.business_days
            // The grid is rebuilt only for a non-empty list; a null or empty list leaves whatever
            // the grid already held.
            if (businessDays != null && businessDays.size > 0) {
                manager = GridLayoutManager(curr_context, 3)
                requireView().findViewById<RecyclerView>(R.id.rvHours).layoutManager = manager
                // repopulated after like/unlike, so drop the previous entries first
                arrworkinghours.clear()
                arrworkinghours.addAll(businessDays)
                // A fresh adapter is created on each redraw over the same backing list.
                adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                requireView().findViewById<RecyclerView>(R.id.rvHours).adapter = adapterWorkingHours
            }
        }
    }

    /**
     * Missing keys give 0 for the ints and null for the name. The title comes from the argument
     * right away, before the details reply arrives.
     */
    private fun intentData() {
        val bundle = arguments
        if (bundle != null) {
            shoppingID = bundle.getInt("ShoppingID")
            CatID = bundle.getInt("CatID")
            shoppingName = bundle.getString("ShoppingName")
            requireView().findViewById<CircularBoldTextView>(R.id.tvTittle).text = shoppingName
        }
    }

    /**
     * Every listed view sends its clicks to onClick.
     */
    private fun setlistener() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnHeaderLike).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.btnCheckIn).setOnClickListener(this)
        requireView().findViewById<CircularMediumTextView>(R.id.btnWriteReviews).setOnClickListener(this)
        requireView().findViewById<CircularMediumTextView>(R.id.btnGetDirections).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btn_Options).setOnClickListener(this)
    }

    /**
     * Both tabs get the same Bundle, holding shoppingID under "TemplateId". Media is added first
     * and reviews second, which fixes the tab order. setupWithViewPager takes the tab titles from
     * the adapter.
     */
    private fun PagerPortion(viewPager: ViewPager?) {
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        val adapter = ViewPagerAdapter(childFragmentManager)

        val order = Bundle()
        order.putInt("TemplateId", shoppingID)

        val mediafragment = TourMediaFragment()
        mediafragment.setArguments(order)
        val media = curr_activity.getString(R.string.media)
        adapter.addFragment(mediafragment, media)

        val reviewsfragment = TourReviewsFragment()
        reviewsfragment.setArguments(order)
        val reviews = curr_activity.getString(R.string.reviews)
        adapter.addFragment(reviewsfragment, reviews)

        // Throws if the layout has no Pager view.
        viewPager!!.adapter = adapter
        requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
        // All three callbacks are empty.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Apart from back, each action is gated on a logged-in user.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> {
                curr_activity.onBackPressed()
            }
            // This icon is shown while the place is not liked, so tapping it sends a like.
            R.id.btnHeaderUnlike -> {
                if (user != null) {
                    if (::shoppingDetails.isInitialized) callShoppingLike(shoppingDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            // This icon is shown while the place is liked, so tapping it sends an unlike.
            R.id.btnHeaderLike -> {
                if (user != null) {
                    if (::shoppingDetails.isInitialized) callShoppingDislike(shoppingDetails)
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
            R.id.btnWriteReviews -> {
                if (user != null) {
                    showReviewPopup()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnGetDirections -> {
                if (user != null) {
                    // A coordinate of exactly 0.0 counts as missing. Latitude 31.2 and longitude
                    // 121.4 give the URI "google.navigation:q=31.2,121.4", and the intent is
                    // directed at the Google Maps package.
                    if (::shoppingDetails.isInitialized && shoppingDetails!!.latitude != 0.0 && shoppingDetails!!.longitude != 0.0) {
                        val gmmIntentUri = Uri.parse("google.navigation:q=" + shoppingDetails!!.latitude + "," + shoppingDetails!!.longitude)
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    }
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btn_Options -> {
                if (user != null) {
                    // Only shows a toast for now.
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
        }
    }

    /**
     * The submit handler is a plain click listener, not a dialog button. The dialog therefore
     * stays open when validation fails and closes only after the server replies.
     */
    private fun showReviewPopup() {
        val builder = AlertDialog.Builder(curr_context)
        val inflates: View = layoutInflater.inflate(R.layout.dialog_post_review, null, false)
        val et_feedback = inflates.findViewById<View>(R.id.et_feedback) as EditText
        val et_description = inflates.findViewById<View>(R.id.et_description) as EditText
        val btnSubmit = inflates.findViewById<View>(R.id.btnSubmit) as TextView
        val tvfeedback_error = inflates.findViewById<View>(R.id.tvfeedback_error) as TextView
        val tvdescription_error = inflates.findViewById<View>(R.id.tvdescription_error) as TextView
        val rb_rating = inflates.findViewById<View>(R.id.rb_rating) as RatingBar
        builder.setView(inflates)
        val dialog = builder.create()
        btnSubmit.setOnClickListener {
            if (dialogUpValidation(et_feedback, et_description, rb_rating, tvfeedback_error, tvdescription_error)) {
                callMallPostReview(et_feedback, et_description, rb_rating, dialog)
            }
        }
        dialog.show()
    }

    /**
     * RatingBar gives a float, so 3.5 stars is sent as "3.5". The true flag differs from the
     * details and like calls, which pass false. On a reply it toasts the server's "message" and
     * closes the dialog; a parse failure leaves the dialog open.
     */
    fun callMallPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog) {
        val description = et_description.text.toString()
        val feedback = et_feedback.text.toString()
        val rating = rb_rating.rating.toString()
        val call = APIClient.getClientV2().MallPostReview(MyAppSession.getLocale(), shoppingID.toString(), rating, description, feedback)
        APIClient.getResponse(call, curr_activity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val objects = JSONObject(response)
                            val message = objects.optString("message")
                            AppUtils.showToast(curr_activity, message, true)
                            dialog.dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Both fields are checked on every call, so both errors can show at once. A field that now
     * passes has its error hidden again. The rating is not checked, so zero stars passes.
     */
    fun dialogUpValidation(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, tvfeedback_error: TextView, tvdescription_error: TextView): Boolean {
        var valid = true
        val feedback = et_feedback.text.toString()
        val description = et_description.text.toString()

        if (RegExp.chkEmpty(feedback)) {
            tvfeedback_error.text = getString(R.string.feedback_error)
            tvfeedback_error.visibility = View.VISIBLE
            valid = false
        } else {
            tvfeedback_error.visibility = View.GONE
        }

        if (RegExp.chkEmpty(description)) {
            tvdescription_error.text = getString(R.string.feedback_error)
            tvdescription_error.visibility = View.VISIBLE
            valid = false
        } else {
            tvdescription_error.visibility = View.GONE
        }

        return valid
    }

    /**
     * Shows only the server's message. The visits count on screen is not changed, so it stays the
     * same until the details load again.
     */
    private fun callCheckInApi() {
        val call = APIClient.getClientV2().TourCheckIn(MyAppSession.getLocale(), shoppingID.toString())
        APIClient.getResponse(call, curr_activity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val objects = JSONObject(response)
                            val message = objects.optString("message")
                            AppUtils.showToast(curr_activity, message, true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Any non-null reply that parses as JSON counts as success. The place is then marked unliked
     * and the count drops by one, from "5" to "4", before the views are redrawn. A non-numeric or
     * null total_likes throws inside the try, and the screen stays unchanged.
     */
    private fun callShoppingDislike(shoppingDetails: Tours) {
        val call = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), shoppingID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (isAdded) {
                    if (s != null) {
                        try {
                            val o = JSONObject(s)
                            val message = o.optString("message")
                            val totalLikes = shoppingDetails.total_likes!!.toInt()
                            shoppingDetails.is_liked = "0"
                            shoppingDetails.total_likes = Integer.toString(totalLikes - 1)
                            populateShoppingDetails(shoppingDetails)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Mirrors the unlike call: it marks the place liked and raises the count, from "5" to "6".
     */
    private fun callShoppingLike(shoppingDetails: Tours) {
        val call = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), shoppingID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (isAdded) {
                    if (s != null) {
                        try {
                            val o = JSONObject(s)
                            val message = o.optString("message")
                            val totalLikes = shoppingDetails.total_likes!!.toInt()
                            shoppingDetails.is_liked = "1"
                            shoppingDetails.total_likes = Integer.toString(totalLikes + 1)
                            populateShoppingDetails(shoppingDetails)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Hides the parent's top bar while this screen is visible; onPause shows it again, so the two
     * must stay paired.
     */
    override fun onResume() {
        super.onResume()
        val cityLayout = cityContainer.requireView().findViewById<RelativeLayout>(R.id.rl_top)
        cityLayout.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        val cityLayout = cityContainer.requireView().findViewById<RelativeLayout>(R.id.rl_top)
        cityLayout.visibility = View.VISIBLE
    }
}
