/*
 * Shows the detail page for one business and lets a logged-in user like, check in, review or get
 * directions to it. onCreateView caches the host activity, context, stored user and parent
 * CityContainer. onViewCreated then runs intentData, callBusinessDetails, PagerPortion and
 * setlistener in that order, so the id read from the arguments is ready before any request or
 * child fragment uses it. The server reply is parsed into the shared businessDetails, which
 * populateBusinesDetails renders; like and unlike edit that same object and render it again.
 * onResume and onPause hide and restore the parent's search.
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
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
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

class BusinessDetailsFragment : Fragment(), View.OnClickListener {

    /**
     * View returned from onCreateView; requireView() in the later methods returns this same view.
     */
    lateinit var rootView: View

    /**
     * Stays 0 until intentData copies the "BusinessID" argument; Bundle.getInt also yields 0 when
     * the key is absent.
     */
    var BusinessID: Int = 0
    var BusinessName: String? = null
    var CatID: Int = 0
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var curr_Fragment: Fragment
    /**
     * Null means nobody is logged in; onClick then sends every action except back to the login
     * screen.
     */
    var user: User? = null
    /**
     * Assigned only after a details response parses successfully, so the like and directions
     * handlers check isInitialized before touching it.
     */
    lateinit var businessDetails: Tours

    /**
     * Backing list handed to AdapterWorkingHours; it is kept as a field and refilled on each
     * render instead of being replaced.
     */
    internal var arrworkinghours = ArrayList<BusinessDays>()
    lateinit var adapterWorkingHours: AdapterWorkingHours
    lateinit var manager: GridLayoutManager
    lateinit var cityContainer: CityContainer


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_tour_details, container, false)
        // The !! operators throw if the fragment is not attached, which cannot happen during
        // onCreateView.
        curr_activity = activity!!
        curr_context = context!!
        user = MyAppPreferences.getInstance(context).userDetails
        // The cast throws ClassCastException unless this fragment is hosted as a child of a
        // CityContainer.
        cityContainer = parentFragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: callBusinessDetails and PagerPortion both read BusinessID, which
        // intentData sets.
        intentData()
        callBusinessDetails()
        PagerPortion(requireView().findViewById(R.id.Pager))
        setlistener()
    }

    private fun callBusinessDetails() {
        val call = APIClient.getClientV2().TourDetails(
            MyAppSession.getLocale(), BusinessID.toString(), CatID.toString()
        )
        // The response arrives asynchronously, so populateBusinesDetails runs some time after
        // onViewCreated has returned.
        APIClient.getResponse(call, curr_activity, this, false, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                // The fragment may have been detached while the request was in flight; without
                // this check requireView() inside the render would throw.
                if (isAdded) {
                    if (response != null) {
                        try {

                            val jsonObject = JSONObject(response)
                            // The details are expected under a "data" object; if it is missing or
                            // Gson fails, the catch only logs, and businessDetails stays
                            // uninitialized.
                            val data = jsonObject.getJSONObject("data")
                            businessDetails = Gson().fromJson(data.toString(), Tours::class.java)
                            populateBusinesDetails(businessDetails)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                    }
                }
            }
        })
    }

    /**
     * Fills every label from the Tours object. It is called once after loading and again after
     * each like or unlike, so it must be safe to repeat.
     */
    private fun populateBusinesDetails(businessDetails: Tours?) {
        if (businessDetails != null) {
            AppUtils.setText(requireView().findViewById(R.id.tv_CityName), businessDetails.name)
            AppUtils.setText(
                requireView().findViewById(R.id.tv_rating),
                businessDetails.average_rating
            )
            // Counts are joined with a localized word, e.g. total_reviews "8" gives "8 " plus the
            // reviews string.
            AppUtils.setText(
                requireView().findViewById(R.id.tv_totalreviews),
                "${businessDetails.total_reviews} ${curr_activity.getString(R.string.reviews)}"
            )
            AppUtils.setText(
                requireView().findViewById(R.id.tvLocationName),
                businessDetails.address
            )
            AppUtils.setText(
                requireView().findViewById(R.id.tvPhoeno),
                businessDetails.phone_number
            )
            AppUtils.setText(requireView().findViewById(R.id.tvEmail), businessDetails.email)
            AppUtils.setText(
                requireView().findViewById(R.id.tv_totalCheckIn),
                "${businessDetails.total_visits} ${curr_activity.getString(R.string.peopleVisit)}"
            )
            AppUtils.setText(
                requireView().findViewById(R.id.tv_noofLikes),
                "${businessDetails.total_likes} ${curr_activity.getString(R.string.likes)}"
            )

            val imageUrl = AppUtils.setImagePath(businessDetails.file, "Malls")
            // Shows R.drawable.default_listing in iv_Img as the fallback image while the URL is
            // loaded.
            AppUtils.loadImageCrop(
                imageUrl,
                requireView().findViewById(R.id.iv_Img),
                R.drawable.default_listing,
                140,
                512
            )

            // Only "0" means not liked. The "unlike" button is then shown, and clicking it calls
            // callBusinessLike. Any other value, including null, shows the liked button.
            if (businessDetails.is_liked.equals("0")) {
                requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).setVisibility(View.VISIBLE)
                requireView().findViewById<ImageView>(R.id.btnHeaderLike).setVisibility(View.GONE)
            } else {
                requireView().findViewById<ImageView>(R.id.btnHeaderLike).setVisibility(View.VISIBLE)
                requireView().findViewById<ImageView>(R.id.btnHeaderUnlike)
                    .setVisibility(View.GONE)
            }
            /**working hours recycleview */
            if (businessDetails.business_days != null &&
                businessDetails.business_days!!.size > 0
            ) {
                // Three columns, so seven business days fill three rows.
                manager = GridLayoutManager(curr_context, 3)
                requireView()!!.findViewById<RecyclerView>(R.id.rvHours).layoutManager = manager
                // Rebuilt on every refresh (e.g. after like/unlike), so start from an empty list
                arrworkinghours.clear()
                arrworkinghours.addAll(businessDetails.business_days!!)

                // A fresh adapter is built on every render. If business_days is null or empty this
                // block is skipped and the previous grid is left as it was.
                adapterWorkingHours = AdapterWorkingHours(curr_activity as Context, arrworkinghours)
                requireView()!!.findViewById<RecyclerView>(R.id.rvHours).adapter =
                    adapterWorkingHours
            }
        }
    }

    /**
     * With no arguments the fields keep their defaults (id 0, category 0, null name).
     */
    private fun intentData() {
        arguments?.let { arguments ->
            BusinessID = arguments.getInt("BusinessID")
            CatID = arguments.getInt("CatID")
            BusinessName = arguments.getString("BusinessName")

            // The title comes from the caller's argument, so it shows before the server details
            // arrive.
            requireView().findViewById<CircularBoldTextView>(R.id.tvTittle).setText(BusinessName)
        }
    }

    /**
     * Every listener is this fragment; onClick tells the views apart by id.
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
     * Records a visit for BusinessID and shows the server's "message" as a toast; optString gives
     * an empty string when the key is absent.
     */
    private fun callCheckInApi() {
        val call = APIClient.getClientV2().TourCheckIn(
            MyAppSession.getLocale(), BusinessID.toString()
        )
        APIClient.getResponse(call, curr_activity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val message = JSONObject(response).optString("message")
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
     * Builds the Media and Reviews tabs, in that order, as children of this fragment through
     * childFragmentManager.
     */
    private fun PagerPortion(pager: ViewPager?) {
        requireView().findViewById<TabLayout>(R.id.tab_layout).setTabGravity(TabLayout.GRAVITY_FILL)
        val adapter = ViewPagerAdapter(childFragmentManager)

        // One Bundle instance is shared by both child fragments, passing BusinessID under the key
        // "TemplateId".
        val bundle = Bundle()
        bundle.putInt("TemplateId", BusinessID)

        val mediaFragment = TourMediaFragment()
        mediaFragment.setArguments(bundle)
        adapter.addFragment(mediaFragment, curr_activity.getString(R.string.media))


        val reviewsFragment = TourReviewsFragment()
        reviewsFragment.setArguments(bundle)
        adapter.addFragment(reviewsFragment, curr_activity.getString(R.string.reviews))

        // The !! throws if the layout has no R.id.Pager view.
        pager!!.adapter = adapter
        requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)

        // Every callback is empty, so page changes trigger no extra work.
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
     * Every action except back requires a logged-in user; otherwise MyAppSession opens the login
     * activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                curr_activity.onBackPressed()
            }
            R.id.btnHeaderLike -> {
                if (user != null) {
                    if (::businessDetails.isInitialized) callBusinessDislike(businessDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnHeaderUnlike -> {
                if (user != null) {
                    if (::businessDetails.isInitialized) callBusinessLike(businessDetails)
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
                    // Both coordinates must be non-zero. For example, latitude 31.2 with longitude
                    // 0.0 does nothing, and so does a click before the details have loaded.
                    if (::businessDetails.isInitialized && businessDetails.latitude != 0.0) {
                        if (businessDetails.longitude != 0.0) {
                            // Builds a navigation URI such as "google.navigation:q=31.2,121.4",
                            // targeted at the Google Maps app package.
                            val gmmIntentUri =
                                Uri.parse("google.navigation:q=" + businessDetails.latitude + "," + businessDetails.longitude)
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        }
                    }
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btn_Options -> {
                if (user != null) {
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG)
                        .show()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
        }
    }

    /**
     * A new dialog is inflated on each click; it stays open until validation passes and the server
     * replies.
     */
    private fun showReviewPopup() {
        val builder = AlertDialog.Builder(curr_context)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_post_review, null, false)
        val et_feedback = dialogLayout.findViewById<View>(R.id.et_feedback) as EditText
        val et_description = dialogLayout.findViewById<View>(R.id.et_description) as EditText
        val send = dialogLayout.findViewById<View>(R.id.send) as TextView
        val tvfeedback_error = dialogLayout.findViewById<View>(R.id.tvfeedback_error) as TextView
        val tvdescription_error = dialogLayout.findViewById<View>(R.id.tvdescription_error) as TextView
        val rb_rating = dialogLayout.findViewById<View>(R.id.rb_rating) as RatingBar

        builder.setView(dialogLayout)
        val dialog = builder.create()
        // The listener is set on the layout's own send view rather than a dialog button, so the
        // dialog does not close by itself when send is pressed.
        send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (dialogUpValidation(
                        et_feedback,
                        et_description,
                        rb_rating,
                        tvfeedback_error,
                        tvdescription_error
                    )
                ) {
                    callMallPostReview(et_feedback, et_description, rb_rating, dialog)
                }
            }
        })
        dialog.show()
    }

    /**
     * Sends the rating as RatingBar's float text, e.g. 3.5 stars becomes "3.5", along with both
     * text fields.
     */
    fun callMallPostReview(
        et_feedback: EditText,
        et_description: EditText,
        rb_rating: RatingBar,
        dialog: AlertDialog
    ) {
        val description = et_description.text.toString()
        val feedback = et_feedback.text.toString()
        val rating = rb_rating.rating.toString()
        val call = APIClient.getClientV2().MallPostReview(
            MyAppSession.getLocale(),
            BusinessID.toString(), rating, description, feedback
        )
        APIClient.getResponse(call, curr_activity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val message = JSONObject(response).optString("message")
                            AppUtils.showToast(curr_activity, message, true)
                            // The dialog is dismissed only after a non-null, parseable reply; on
                            // failure it stays open with the user's text intact.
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
     * Returns true only when both fields are non-empty. Both fields are always checked, so both
     * error labels can show at once.
     */
    fun dialogUpValidation(
        et_feedback: EditText,
        et_description: EditText,
        rb_rating: RatingBar,
        tvfeedback_error: TextView,
        tvdescription_error: TextView
    ): Boolean {
        val feedback = et_feedback.text.toString()
        val description = et_description.text.toString()
        var returnflag: Boolean
        // RegExp.chkEmpty decides what counts as empty; the result of the first check can be
        // overridden by the second.
        if (RegExp.chkEmpty(feedback)) {
            tvfeedback_error.text = getString(R.string.feedback_error)
            tvfeedback_error.visibility = View.VISIBLE
            returnflag = false
        } else {
            tvfeedback_error.visibility = View.GONE
            returnflag = true
        }
        // Example: feedback "Good" and an empty description set returnflag to true, then back to
        // false, so nothing is sent.
        if (RegExp.chkEmpty(description)) {
            tvdescription_error.text = getString(R.string.feedback_error)
            tvdescription_error.visibility = View.VISIBLE
            returnflag = false
        } else {
            tvdescription_error.visibility = View.GONE
        }
        return returnflag
    }

    /**
     * Updates the cached counts locally instead of fetching the details again.
     */
    private fun callBusinessDislike(businessDetails: Tours) {
        val call = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), BusinessID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            JSONObject(response).optString("message")
                            val total_likes = businessDetails.total_likes
                            // If total_likes is null or not numeric, the exception is caught and
                            // the view is left unchanged.
                            val likes = total_likes!!.toInt()

                            businessDetails.is_liked = "0"
                            // Example: "12" becomes "11", and is_liked becomes "0" so the unlike
                            // button shows again.
                            businessDetails.total_likes = (likes - 1).toString()

                            populateBusinesDetails(businessDetails)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Mirror of callBusinessDislike: it sets is_liked to "1" and adds one to the count, e.g. "12"
     * becomes "13".
     */
    private fun callBusinessLike(businessDetails: Tours) {
        val call = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), BusinessID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            JSONObject(response).optString("message")

                            val total_likes = businessDetails.total_likes
                            val likes = total_likes!!.toInt()

                            businessDetails.is_liked = "1"
                            businessDetails.total_likes = (likes + 1).toString()

                            // Re-rendering swaps the like buttons and refreshes the likes label
                            // from the edited object.
                            populateBusinesDetails(businessDetails)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * The parent's search stays hidden for as long as this page is in front.
     */
    override fun onResume() {
        super.onResume()
        cityContainer.hideSearch()
    }

    /**
     * Restores the parent's search when the user leaves this page, undoing onResume.
     */
    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
