/*
 * Shows one restaurant's details inside a parent fragment that must implement CityContainer. It
 * reads the restaurant ID, category ID and name from the fragment arguments, fetches the record
 * over the network, parses the response's "data" object into a Restaurant with Gson, and fills the
 * header, contact fields, counters, image and business-hours grid. A two-tab pager below hosts
 * media and reviews child fragments keyed by the same ID. Every button tap goes through one
 * onClick, and every action except back needs a stored user, otherwise it opens login. Like and
 * unlike change the cached restaurantDetails locally and rerun the same populate step.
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
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.custom_ui.CircularMediumTextView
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

import org.json.JSONObject

/**
 * Registers itself as the click listener for all seven header and action views wired in
 * setlistener, so every tap lands in the single onClick below.
 */
class RestaurantDetailsFragment : Fragment(), View.OnClickListener {
    /**
     * Assigned only when the details response parses. Until then it stays uninitialized, which is
     * why the directions and like handlers check isInitialized before touching it.
     */
    lateinit var restaurantDetails: Restaurant
    /**
     * These three are captured once in onCreateView with !!, so the fragment must be attached to
     * an activity and nested inside a parent fragment when its view is created.
     */
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var curr_Fragment: Fragment
    lateinit var rootView: View
    lateinit var manager: GridLayoutManager
    lateinit var adapterWorkingHours: AdapterWorkingHours
    /**
     * Holds the parent fragment cast to CityContainer. onResume and onPause use it to hide and
     * restore the parent's search.
     */
    lateinit var cityContainer: CityContainer
    /**
     * Stays 0 when no arguments are supplied. It is sent as a string with every request and passed
     * to both tabs as "TemplateId".
     */
    var RestaurantID: Int = 0
    /**
     * Read only in onCreateView. A null value means no stored user, and every guarded action then
     * goes to login instead.
     */
    var user: User? = null
    var CatID: Int = 0
    var RestaurantName: String? = null
    /**
     * Backing list handed to AdapterWorkingHours. It is refilled in place on each populate rather
     * than replaced.
     */
    internal var arrworkinghours = ArrayList<BusinessDays>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_restaurantdetails, container, false)
        // Inflate the layout for this fragment
        curr_activity = activity!!
        curr_context = context!!
        // parentFragment!! throws when this fragment is added directly to an activity rather than
        // inside a parent fragment.
        curr_Fragment = parentFragment!!
        user = MyAppPreferences.getInstance(context).getUserDetails()
        // The cast fails unless the parent fragment implements CityContainer.
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // intentData must run first, because callParkDetails and PagerPortion both read
        // RestaurantID, and the request also reads CatID, which only intentData assigns.
        intentData()
        // The request starts before the pager and listeners are set up. Its result arrives
        // asynchronously and fills the views later.
        callParkDetails()
        PagerPortion(view.findViewById<ViewPager>(R.id.Pager))
        setlistener()
    }

    private fun intentData() {
        val args = arguments
        if (args != null) {
            RestaurantID = args.getInt("RestaurantID")
            CatID = args.getInt("CatID")
            RestaurantName = args.getString("RestaurantName")
            // The title comes from the arguments, so it shows immediately, before the network
            // response fills the rest.
            val tvTittle: CircularBoldTextView = view!!.findViewById(R.id.tvTittle) as CircularBoldTextView
            tvTittle.text = RestaurantName
        }
    }

    /**
     * Requests details for the current locale, restaurant ID and category ID. The callback does
     * nothing when the fragment is no longer added, so no view lookups happen after detach.
     */
    private fun callParkDetails() {
        val call = APIClient.getClientV2().RestaurantDetails(
            MyAppSession.getLocale(),
            RestaurantID.toString(), CatID.toString()
        )
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@RestaurantDetailsFragment.isAdded) {
                    if (response != null) {
                        try {
                            val jsonObjectFrRes = JSONObject(response)
                            val jsonObject = jsonObjectFrRes.getJSONObject("data")
                            restaurantDetails = Gson().fromJson(
                                jsonObject.toString(),
                                Restaurant::class.java
                            )
                            populateRestaurantDetails(restaurantDetails)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        })
    }

    /**
     * Called for the first load and again after each like or unlike with the same mutated object.
     * Every field and visibility is set on each call, so the views always match the object's
     * current state.
     */
    private fun populateRestaurantDetails(restaurantDetails: Restaurant?) {
        if (restaurantDetails != null) {
            val tvCityName: CircularBoldTextView = view!!.findViewById(R.id.tv_CityName) as CircularBoldTextView
            AppUtils.setText(tvCityName, restaurantDetails.name)

            val tvRating: CircularBookTextView =view!!.findViewById(R.id.tv_rating) as CircularBookTextView
            AppUtils.setText(tvRating, restaurantDetails.average_rating)

            val tvTotalReviews: CircularBookTextView =view!!.findViewById(R.id.tv_totalreviews) as CircularBookTextView
            // Count and label are joined with a space. For example, total_reviews 12 gives "12"
            // followed by the reviews string resource.
            AppUtils.setText(tvTotalReviews, restaurantDetails.total_reviews.toString() + " " + curr_activity.getString(R.string.reviews))

            val tvAddress: CircularMediumTextView = view!!.findViewById(R.id.tv_Address) as CircularMediumTextView
            AppUtils.setText(tvAddress, restaurantDetails.address)

            val tvPhoeno: CircularMediumTextView = view!!.findViewById(R.id.tvPhoeno) as CircularMediumTextView
            AppUtils.setText(tvPhoeno, restaurantDetails.phone_number)

            val tvEmail: CircularMediumTextView = view!!.findViewById(R.id.tvEmail) as CircularMediumTextView
            AppUtils.setText(tvEmail, restaurantDetails.email)

            val tvDescription: TextView = view!!.findViewById(R.id.tvDescription) as TextView
            AppUtils.setText(tvDescription, restaurantDetails.description)

            // Only the value 1 hides the post-review button. Any other value shows it.
            if (restaurantDetails.is_reviewed == 1) {
                val btnPostReviews: CircularMediumTextView = view!!.findViewById(R.id.btnPostReviews) as CircularMediumTextView
                btnPostReviews.visibility = View.GONE
            } else {
                val btnPostReviews: CircularMediumTextView = view!!.findViewById(R.id.btnPostReviews) as CircularMediumTextView
                btnPostReviews.visibility = View.VISIBLE
            }

            val tvTotalCheckIn:CircularMediumTextView = view!!.findViewById(R.id.tv_totalCheckIn) as CircularMediumTextView
            AppUtils.setText(tvTotalCheckIn,restaurantDetails.total_visits.toString() + " " + curr_activity.getString(R.string.peopleVisit))

            val tvNoofLikes: CircularBookTextView = view!!.findViewById(R.id.tv_noofLikes) as CircularBookTextView
            AppUtils.setText(tvNoofLikes, restaurantDetails.total_likes.toString() + " " + curr_activity.getString(R.string.likes))

            // Builds the image path from the record's file and the "Restaurants" folder name. The
            // default_listing resource and the numbers 140 and 512 are passed straight to
            // AppUtils.loadImageCrop.
            val Path: String? = AppUtils.setImagePath(restaurantDetails.file,"Restaurants")
            val ivImg: ImageView = view!!.findViewById(R.id.iv_Img) as ImageView
            AppUtils.loadImageCrop(Path,ivImg, R.drawable.default_listing, 140, 512)

            // Only the string "0" counts as not liked and shows the unlike icon. Any other value,
            // including null, shows the like icon. Exactly one of the two icons is visible
            // afterwards.
            if (restaurantDetails.is_liked == "0") {
                val btnHeaderUnlike: ImageView = view!!.findViewById<ImageView>(R.id.btnHeaderUnlike) as ImageView
                btnHeaderUnlike.visibility = View.VISIBLE
                val btnHeaderLike: ImageView= view!!.findViewById<ImageView>(R.id.btnHeaderLike) as ImageView
                btnHeaderLike.visibility = View.GONE
            } else {
                val btnHeaderLike: ImageView= view!!.findViewById<ImageView>(R.id.btnHeaderLike) as ImageView
                btnHeaderLike.visibility = View.VISIBLE
                val btnHeaderUnlike: ImageView = view!!.findViewById<ImageView>(R.id.btnHeaderUnlike) as ImageView
                btnHeaderUnlike.visibility = View.GONE
            }

            // The grid is rebuilt only when the list is non-empty. An empty or null list leaves
            // whatever grid is already showing.
            if (restaurantDetails.business_days != null && restaurantDetails.business_days!!.size > 0) {
                // A new three-column layout manager and a new adapter are created on every
                // populate, not reused.
                manager = GridLayoutManager(curr_context, 3)
                val rvHours: RecyclerView = view!!.findViewById(R.id.rvHours) as RecyclerView
                rvHours.layoutManager = manager
                // Details are repopulated after like/unlike, so drop the previous hours first
                arrworkinghours.clear()
                arrworkinghours.addAll(restaurantDetails.business_days!!)
                adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                val rvHours1: RecyclerView = view!!.findViewById(R.id.rvHours) as RecyclerView
                rvHours1.adapter = adapterWorkingHours

            }

        }
    }


    /**
     * Builds the media and reviews tabs on the child fragment manager, so the tab fragments belong
     * to this fragment. The pager view must exist in the layout, or the !! below throws.
     */
    private fun PagerPortion(pager: ViewPager?) {
        val tabLayout = view!!.findViewById(R.id.tab_layout) as TabLayout
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        val adapter = ViewPagerAdapter(childFragmentManager)
        val bundle = Bundle()
        // The same Bundle instance is given to both tab fragments, so both receive RestaurantID
        // under "TemplateId".
        bundle.putInt("TemplateId", RestaurantID)
        val tabOneFragment = RestaurantMediaFragment()
        tabOneFragment.arguments = bundle
        adapter.addFragment(tabOneFragment as Fragment, curr_activity.getString(R.string.media))
        val tabTwoFragment = RestaurantReviewsFragment()
        tabTwoFragment.arguments = bundle
        adapter.addFragment(tabTwoFragment as Fragment, curr_activity.getString(R.string.reviews))
        pager!!.adapter = adapter
        val tabLayout2 = view!!.findViewById(R.id.tab_layout) as TabLayout
        // Linking is done after the adapter is set, so TabLayout builds its tabs from the pager
        // adapter's pages.
        tabLayout2.setupWithViewPager(pager)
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
     * All seven views must exist in fragment_restaurantdetails, because findViewById results are
     * used without a null check.
     */
    private fun setlistener() {
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnHeaderUnlike).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnHeaderLike).setOnClickListener(this)
        view!!.findViewById<CircularMediumTextView>(R.id.btnBookaTabel).setOnClickListener(this)
        view!!.findViewById<CircularMediumTextView>(R.id.btnPostReviews).setOnClickListener(this)
        view!!.findViewById<CircularMediumTextView>(R.id.btnGetDirections).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btn_Options).setOnClickListener(this)

    }

    /**
     * Back always works. Every other branch first checks user and otherwise calls
     * MyAppSession.openLoginActivity.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnPostReviews ->
                if (user != null) {
                    showReviewPopup()
                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }
            R.id.btnGetDirections -> {
                if (user != null) {
                    if (this::restaurantDetails.isInitialized) {
                        // Both coordinates must be non-zero. For example, (31.2, 0.0) skips
                        // navigation with no message.
                        if (restaurantDetails.latitude != 0.0 && restaurantDetails.longitude != 0.0) {
                            val googleMapUri =
                                    Uri.parse("google.navigation:q=${restaurantDetails.latitude},${restaurantDetails.longitude}")
                            googleMapUri.let {
                                val googleMapsIntent = Intent(Intent.ACTION_VIEW, googleMapUri)
                                googleMapsIntent.setPackage("com.google.android.apps.maps")
                                startActivity(googleMapsIntent)
                            }
                        }
                    }
                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            // For a stored user this button only shows the coming-soon toast.
            R.id.btn_Options -> if (user != null) {
                Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG)
                        .show()
            }else{
                MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.ivBack -> curr_activity.onBackPressed()

            // This button posts a check-in request. It does not open any booking screen.
            R.id.btnBookaTabel -> if (user != null) {
                callCheckInApi()
            }else{
                MyAppSession.openLoginActivity(curr_activity)
            }
            // The unlike icon is shown only when is_liked is "0", so tapping it sends a like.
            R.id.btnHeaderUnlike -> if (user != null) {
                if (this::restaurantDetails.isInitialized) callParkLike(restaurantDetails)
            }else{
                MyAppSession.openLoginActivity(curr_activity)
            }
            // The like icon is shown when the restaurant is already liked, so tapping it sends an
            // unlike.
            R.id.btnHeaderLike -> if (user != null) {
                if (this::restaurantDetails.isInitialized) callParkDislike(restaurantDetails)
            }else{
                MyAppSession.openLoginActivity(curr_activity)
            }
        }
    }

    /**
     * Inflates the review form into an AlertDialog. Submit validates first and posts only when
     * both text fields pass, and the dialog stays open until a response is parsed.
     */
    private fun showReviewPopup() {

        val dialogBuilder = AlertDialog.Builder(curr_context)
        val inflater = layoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_post_review, null, false)
        val et_feedback: EditText= dialogView.findViewById<View>(R.id.et_feedback) as EditText
        val et_description: EditText = dialogView.findViewById<View>(R.id.et_description) as EditText
        val submit: TextView= dialogView.findViewById<View>(R.id.tv_submit) as TextView
        val tvfeedback_error: TextView = dialogView.findViewById<View>(R.id.tvfeedback_error) as TextView
        val tvdescription_error: TextView = dialogView.findViewById<View>(R.id.tvdescription_error) as TextView
        val rb_rating: RatingBar = dialogView.findViewById<View>(R.id.rb_rating) as RatingBar

        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()
        submit.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // On failed validation the error labels are shown and nothing is sent, so the user
                // can correct the input in place.
                if (dialogUpValidation(et_feedback, et_description, rb_rating, tvfeedback_error, tvdescription_error)) {
                    callRestaurentPostReview(et_feedback,et_description,rb_rating,alertDialog)
                }

            }
        })
        alertDialog.show()
    }

    /**
     * Sends locale, restaurant ID, rating, description and subject, in that order. The subject
     * comes from the feedback field, and the rating is the float as text, for example 3.5 stars
     * becomes "3.5".
     */
    fun callRestaurentPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog){
        val description = et_description.text.toString()
        val subject = et_feedback.text.toString()
        // The rating is not validated, so an untouched bar is sent as "0.0".
        val rating = rb_rating.rating.toString()
        val call = APIClient.getClientV2().RestaurentPostReview(
                MyAppSession.getLocale(),
                RestaurantID.toString(),
                rating,
                description,
                subject
        )
        APIClient.getResponse(call, curr_activity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@RestaurantDetailsFragment.isAdded) {
                    if (response != null) {
                        try {
                            val jsonObjectFrRes = JSONObject(response)
                            val message = jsonObjectFrRes.optString("message")
                            // Whatever the server puts in "message" is shown as the toast text.
                            AppUtils.showToast(curr_activity, message, true)

                            // The dialog closes only after a successful parse. On a null response
                            // or a parse error it stays open with the entered text intact.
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
     * Checks both fields without stopping at the first failure, so both error labels can appear
     * together. Returns false if either field is empty as judged by RegExp.chkEmpty.
     */
    fun dialogUpValidation(
        et_feedback: EditText,
        et_description: EditText,
        rb_rating: RatingBar,
        tvfeedback_error: TextView,
        tvdescription_error: TextView
    ): Boolean {
        var flag = true
        val feedback = et_feedback.text.toString()
        val description = et_description.text.toString()


        if (RegExp.chkEmpty(feedback)) {
            tvfeedback_error.text = getString(R.string.feedback_error)
            tvfeedback_error.visibility = View.VISIBLE
            flag = false
        } else {
            tvfeedback_error.visibility = View.GONE
        }
        if (RegExp.chkEmpty(description)) {
            tvdescription_error.text = getString(R.string.feedback_error)
            tvdescription_error.visibility = View.VISIBLE
            flag = false
        } else {
            tvdescription_error.visibility = View.GONE
        }

        return flag

    }

    /**
     * Shows the server's message only. total_visits is not updated locally, so the check-in count
     * stays as loaded.
     */
    private fun callCheckInApi() {
        val call = APIClient.getClientV2().RestaurantCheckIn(MyAppSession.getLocale(), RestaurantID.toString())
        APIClient.getResponse(call, curr_activity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@RestaurantDetailsFragment.isAdded) {
                    if (response != null) {
                        try {
                            val jsonObjectFrRes = JSONObject(response)
                            val message = jsonObjectFrRes.optString("message")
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
     * The restaurantDetails argument is the same object as the field, passed in from onClick, so
     * the changes below also change the cached record. The server's message is read but not shown.
     */
    private fun callParkDislike(restaurantDetails: Restaurant) {
        val call = APIClient.getClientV2().RestaurantUnLike(MyAppSession.getLocale(), RestaurantID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@RestaurantDetailsFragment.isAdded) {
                    if (response != null) {
                        try {
                            val jsonObjectFrRes = JSONObject(response)
                            jsonObjectFrRes.optString("message")

                            // A null total_likes makes !! throw, and non-numeric text makes
                            // parseInt throw. Both are caught below, leaving the like state
                            // unchanged on screen.
                            var total_likes = Integer.parseInt(restaurantDetails.total_likes!!)
                            restaurantDetails.is_liked = "0"
                            // The count changes only by local arithmetic, for example "5" becomes
                            // "4". It is not reread from the server.
                            total_likes--
                            restaurantDetails.total_likes= total_likes.toString()
                            populateRestaurantDetails(restaurantDetails)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        })

    }

    /**
     * Mirrors callParkDislike, but sets is_liked to "1" and adds one, so a count of "5" becomes
     * "6" before repopulating.
     */
    private fun callParkLike(restaurantDetails: Restaurant) {
        val call = APIClient.getClientV2().RestaurantLike(MyAppSession.getLocale(), RestaurantID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@RestaurantDetailsFragment.isAdded) {
                    if (response != null) {
                        try {
                            val jsonObjectFrRes = JSONObject(response)
                            jsonObjectFrRes.optString("message")

                            var total_likes = Integer.parseInt(restaurantDetails.total_likes!!)
                            restaurantDetails.is_liked = "1"
                            total_likes++
                            restaurantDetails.total_likes= total_likes.toString()
                            populateRestaurantDetails(restaurantDetails)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        })

    }

    /**
     * The parent's search is hidden while this screen is resumed and restored in onPause, so the
     * two calls always come in pairs.
     */
    override fun onResume() {
        super.onResume()
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
