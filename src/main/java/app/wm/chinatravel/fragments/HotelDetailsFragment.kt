/*
 * Shows one hotel's detail screen inside a parent fragment that must implement CityContainer, and
 * fills it from a details request and a paged review list. onViewCreated reads the arguments into
 * HotelID, CatID and HotelName, then starts the details request, the first review page and the
 * click wiring, in that order. The details response is parsed with Gson into hotelDetails and
 * drawn by populateHotelDetails. Reviews build up in arrRatings: the first page creates the
 * adapter and an endless scroll listener, and callMoreReviewApi appends later pages. Like, unlike,
 * check-in, review and directions actions need a stored user, otherwise the login screen opens,
 * and onResume and onPause hide and show the container's search as a pair.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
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
import app.wm.chinatravel.adapters.AdapterAmenities
import app.wm.chinatravel.adapters.AdapterRatingReviews
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.custom_ui.CircularMediumTextView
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

import java.lang.reflect.Type

import org.json.JSONObject

/**
 * The fragment is its own click listener; setlistener registers it on each button, and onClick
 * dispatches on the view id.
 */
class HotelDetailsFragment : Fragment(),View.OnClickListener {
    lateinit var rootView: View
    lateinit var curr_Fragment: Fragment
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    /**
     * HotelID and CatID stay 0 when there is no arguments bundle or the key is missing, and every
     * request then sends "0".
     */
    var HotelID = 0
    var CatID = 0
    var HotelName: String? = null
    /**
     * hotelDetails is assigned only when the details response parses; onClick checks isInitialized
     * first, so like, unlike and directions taps before that do nothing.
     */
    lateinit var hotelDetails: Hotel
    lateinit var mLayoutManagesr3: LinearLayoutManager
    lateinit var adapterAmenities: AdapterAmenities
    lateinit var adapterRating: AdapterRatingReviews
    lateinit var cityContainer: CityContainer
    var user: User? = null
    private var totalCount = 0
    internal var arrAmenities = ArrayList<Amenities>()
    internal var arrRatings = ArrayList<RatingReviews>()
    /**
     * page starts at 1 for the first request, and callMoreReviewApi raises it before each later
     * request.
     */
    private var page: Int = 1
    /**
     * The scroll listener asks for more reviews only while this stays true.
     */
    internal var isLoadMore = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_hoteldetails, container, false)
        // parentFragment!! throws if this fragment is not nested in another fragment, and the cast
        // below throws ClassCastException if that parent does not implement CityContainer.
        curr_Fragment = parentFragment!!
        curr_activity = activity!!
        curr_context = context!!
        // user stays null when the preferences hold no user details, and onClick treats null as
        // signed out.
        user = MyAppPreferences.getInstance(context).userDetails
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // intentData must run first, because both requests below send the HotelID and CatID it
        // reads; its requireView call works because the view from onCreateView already exists
        // here.
        intentData()
        // The details and first-review requests run independently and write different views, so
        // their responses may arrive in either order.
        callHotelDetails()
        callReviewApi()
        setlistener()
    }

    /**
     * Fetches the first review page, appends it to arrRatings, and only then builds the layout
     * manager, adapter and scroll listener that callMoreReviewApi later depends on.
     */
    private fun callReviewApi() {
        val call = APIClient.getClientV2().HotelReviewList(
            MyAppSession.getLocale(),
            HotelID.toString(), page
        )
        APIClient.getResponse(call,curr_activity,this,false,object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                // The response can arrive after the fragment is detached, and then requireView and
                // the cached context must not be used.
                if (isAdded) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            // The expected shape is {"data":{"data":[...],"total":n}}; a missing
                            // key throws JSONException, which the catch below swallows, leaving
                            // the list empty and no adapter set.
                            val jsonObject_data = jsonObject.getJSONObject("data")
                            val json_data = jsonObject_data.getJSONArray("data")

                            totalCount = jsonObject_data.optInt("total")

                            // A TypeToken is needed because the list's generic element type is
                            // erased at runtime, and a plain class would not give Gson
                            // RatingReviews items.
                            val type: Type =
                                object : TypeToken<ArrayList<RatingReviews>>() {}.type
                            val ltArrayList: ArrayList<RatingReviews>? =
                                Gson().fromJson(json_data.toString(), type)
                            ltArrayList?.let { arrRatings.addAll(it) }

                            mLayoutManagesr3 = LinearLayoutManager(curr_context, RecyclerView.VERTICAL, false)
                            requireView().findViewById<RecyclerView>(R.id.rvReviews)
                                .setLayoutManager(mLayoutManagesr3)
                            adapterRating = AdapterRatingReviews(curr_context,arrRatings)
                            requireView().findViewById<RecyclerView>(R.id.rvReviews).setAdapter(adapterRating)
                            requireView().findViewById<RecyclerView>(R.id.rvReviews).setOnScrollListener(object : EndlessRecyclerViewScrollListener(
                                mLayoutManagesr3
                            ) {
                                override fun onLoadMore(
                                    page: Int,
                                    totalItemsCount: Int,
                                    view: RecyclerView?
                                ) {
                                    // More pages load only when the first page filled the list
                                    // beyond nine items: a first page of 10 reviews enables page
                                    // 2, while 7 reviews never triggers another request. The
                                    // listener's own page argument is ignored in favour of the
                                    // fragment's counter.
                                    if (arrRatings.size > 9 && isLoadMore) {
                                        callMoreReviewApi()
                                    }
                                }
                            })
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }
    fun callMoreReviewApi() {
        // page advances before the request is built, so the first extra load asks for page 2, the
        // next for page 3.
        page++
        val call = APIClient.getClientV2().HotelReviewList(
            MyAppSession.getLocale(),
            HotelID.toString(),page
        )
        APIClient.getResponse(call,curr_activity,this,false,object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            val jsonObject_data = jsonObject.getJSONObject("data")
                            val json_data = jsonObject_data.getJSONArray("data")
                            totalCount = jsonObject_data.optInt("total")

                            val type: Type =
                                object : TypeToken<ArrayList<RatingReviews>>() {}.type
                            val ltArrayList: ArrayList<RatingReviews>? =
                                Gson().fromJson(json_data.toString(), type)
                            ltArrayList?.let { arrRatings.addAll(it) }

                            // adapterRating was built over the same arrRatings list, so notifying
                            // it is enough to show the appended items.
                            adapterRating.notifyDataSetChanged()

                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Reads the keys HotelID, CatID and HotelName from the arguments and shows the name as the
     * title; a missing name leaves the title empty.
     */
    private fun intentData() {
        val bundle: Bundle? = arguments
        if (bundle!=null){
            HotelID = bundle.getInt("HotelID")
            CatID = bundle.getInt("CatID")
            HotelName = bundle.getString("HotelName")
            val tvTittle:  CircularBoldTextView = requireView().findViewById<CircularBoldTextView>(R.id.tvTittle)
            tvTittle.text = HotelName
        }
    }
    /**
     * Sends the locale, HotelID and CatID, and maps the whole "data" object onto a Hotel.
     */
    private fun callHotelDetails() {
        val call = APIClient.getClientV2().HotelDetails(MyAppSession.getLocale(),
            HotelID.toString(),CatID.toString())
        APIClient.getResponse(call,curr_activity,this,false,object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            val jsonObject_data = jsonObject.getJSONObject("data")
                            // The field is set before drawing so that onClick can use the loaded
                            // hotel for like, unlike and directions.
                            hotelDetails = Gson().fromJson(jsonObject_data.toString(), Hotel::class.java)
                            populateHotelDetails(hotelDetails)

                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }
    /**
     * Runs after the details load and again after each like or unlike, so it sets every view from
     * scratch, refills the amenities and rebuilds the photo pager each time.
     */
    private fun populateHotelDetails(hotelDetails: Hotel?) {
        if (hotelDetails != null) {
            val tvName: CircularBoldTextView = requireView().findViewById(R.id.tv_Name)
            AppUtils.setText(tvName,hotelDetails.name)

            val tvRating : CircularBookTextView = requireView().findViewById(R.id.tv_rating)
            AppUtils.setText(tvRating,hotelDetails.average_rating)

            val tvTotalReviews : CircularBookTextView = requireView().findViewById(R.id.tv_totalreviews)
            // The count is joined to a localized suffix with a space, e.g. total_reviews 12 gives
            // "12" followed by the R.string.reviews text; the visit and like counts below follow
            // the same pattern.
            AppUtils.setText(tvTotalReviews,hotelDetails.total_reviews.toString() + " " + curr_activity.getString(R.string.reviews))

            val tvAddress : CircularMediumTextView = requireView().findViewById(R.id.tv_Address)
            AppUtils.setText(tvAddress,hotelDetails.address)

            val tvPhone : CircularMediumTextView = requireView().findViewById<CircularMediumTextView>(R.id.tvPhoneno)
            AppUtils.setText(tvPhone,hotelDetails.phone_number)

            val tvEmail: CircularMediumTextView = requireView().findViewById(R.id.tvEmail)
            AppUtils.setText(tvEmail,hotelDetails.email)

            val tvRent : CircularBoldTextView = requireView().findViewById<CircularBoldTextView>(R.id.tv_HotelRent)
            // Shows currency, a space, then fee, e.g. currency "CNY" and fee "300" give "CNY 300".
            AppUtils.setText(tvRent,hotelDetails.currency + " " + hotelDetails.fee)

            val tvCheckIn:  CircularMediumTextView = requireView().findViewById<CircularMediumTextView>(R.id.tvCheckInTime)
            AppUtils.setText(tvCheckIn,hotelDetails.check_in_time)

            val tvCheckOut: CircularMediumTextView = requireView().findViewById<CircularMediumTextView>(R.id.tvCheckOutTime)
            AppUtils.setText(tvCheckOut,hotelDetails.check_out_time)

            val tvTotalStar : CircularBookTextView = requireView().findViewById<CircularBookTextView>(R.id.tv_totalstar)
            AppUtils.setText(tvTotalStar,hotelDetails.hotel_rating)

            val tvDesc :TextView = requireView().findViewById<TextView>(R.id.tvDesc)
            tvDesc.visibility = View.VISIBLE
            AppUtils.setText(tvDesc,hotelDetails.description)

            // The write-review button is hidden only when is_reviewed is exactly 1; any other
            // value shows it.
            if (hotelDetails.is_reviewed == 1){
                val btnWriteReview : CircularMediumTextView = requireView().findViewById<CircularMediumTextView>(R.id.btnWriteReview)
               btnWriteReview.visibility = View.GONE
            }else{
                val btnWriteReview : CircularMediumTextView = requireView().findViewById<CircularMediumTextView>(R.id.btnWriteReview)
                btnWriteReview.visibility = View.VISIBLE
            }

            val tvTotalCheckIn: CircularMediumTextView = requireView().findViewById<CircularMediumTextView>(R.id.tv_totalCheckIn)
            AppUtils.setText(tvTotalCheckIn,hotelDetails.total_visits.toString() + " " + curr_activity.getString(R.string.peopleVisit))

            val tvNoOfLikes : CircularBookTextView = requireView().findViewById<CircularBookTextView>(R.id.tv_noofLikes)
            AppUtils.setText(tvNoOfLikes,hotelDetails.total_likes.toString() + " " + curr_activity.getString(R.string.likes))

            // Only the string "0" counts as not liked and shows the unlike icon, whose tap sends a
            // like; any other value, null included, shows the like icon, whose tap sends an
            // unlike.
            if (hotelDetails.is_liked ==  "0"){
                val btnHeaderUnlike : ImageView = requireView().findViewById<ImageView>(R.id.btnHeaderUnlike)
                btnHeaderUnlike.visibility = View.VISIBLE
                val btnHeaderLike : ImageView = requireView().findViewById<ImageView>(R.id.btnHeaderLike)
                btnHeaderLike.visibility = View.GONE
            }else{
                val btnHeaderLike : ImageView = requireView().findViewById<ImageView>(R.id.btnHeaderLike)
                btnHeaderLike.visibility = View.VISIBLE
                val btnHeaderUnlike : ImageView = requireView().findViewById<ImageView>(R.id.btnHeaderUnlike)
                btnHeaderUnlike.visibility = View.GONE
            }

            // The layout manager is replaced on every call, but the adapter only when the
            // amenities list is non-empty, so an empty list leaves the earlier adapter in place.
            val mLayoutManagesr = LinearLayoutManager(curr_context, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.rvAmenities).setLayoutManager(mLayoutManagesr)

            if (hotelDetails.amenities!=null && hotelDetails.amenities!!.size>0){
                // The details are shown again after a like/unlike, so drop the previous amenities first
                arrAmenities.clear()
                arrAmenities.addAll(hotelDetails.amenities!!)
                adapterAmenities = AdapterAmenities(curr_activity, arrAmenities)
                val rvAmenities: RecyclerView = requireView().findViewById<RecyclerView>(R.id.rvAmenities)
                rvAmenities.setAdapter(adapterAmenities)
            }

            if (hotelDetails.images!=null && hotelDetails.images.size>0){
                val imgTotal: Int = hotelDetails.images.size
                val tvTotalPic: CircularBookTextView = requireView().findViewById<CircularBookTextView>(R.id.tv_totalpic)
                // The counter starts on the first photo, e.g. 5 images show "1/5".
                AppUtils.setText(tvTotalPic,"1/" + imgTotal.toString())
                PagerPortion(requireView().findViewById<ViewPager>(R.id.hotelPager),hotelDetails.images)
            }
        }
    }

    /**
     * Builds one BannerFragment per image string, passed under the key "dashboard", through
     * childFragmentManager because the pages live inside this fragment. Old dots and page
     * listeners are cleared first so that repeated redraws do not stack listeners.
     */
    private fun PagerPortion(hotelPager: ViewPager?, images: ArrayList<String>) {

        val adapter = ViewPagerAdapter(childFragmentManager)
        for (photo in images) {
            val bundle = Bundle()
            bundle.putString("dashboard", photo)
            val fragment = BannerFragment()
            fragment.arguments = bundle
            adapter.addFragment(fragment, "")
        }
        val images: ArrayList<String> = ArrayList()
        hotelPager!!.adapter = adapter
        adapter.notifyDataSetChanged()
        requireView().findViewById<LinearLayout>(R.id.llDots).removeAllViews()
        hotelPager.clearOnPageChangeListeners()
        hotelPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                val tvTotalPic: CircularBookTextView = requireView().findViewById<CircularBookTextView>(R.id.tv_totalpic)
                // The counter is updated while scrolling from the reported position, e.g. position
                // 2 of 5 pages shows "3/5".
                AppUtils.setText(tvTotalPic,(position + 1).toString() + "/" + adapter.getCount())
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {

            }
        })
    }

    /**
     * Every registered view routes to onClick.
     */
    private fun setlistener() {
        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.btnCheckIn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnHeaderUnlike).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnHeaderLike).setOnClickListener(this)
        requireView().findViewById<CircularMediumTextView>(R.id.btnWriteReview).setOnClickListener(this)
        requireView().findViewById<CircularMediumTextView>(R.id.btnGetDirections).setOnClickListener(this)
        requireView().findViewById<CircularMediumTextView>(R.id.btnAddOrWatchList).setOnClickListener(this)


    }


    /**
     * Each branch except back needs a non-null user and otherwise opens the login activity without
     * doing the action.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.ivBack -> {
                curr_activity.onBackPressed()
            }
            R.id.btnCheckIn -> {
                if (user!= null){
                    callCheckInApi()
                }else{
                    MyAppSession.openLoginActivity(curr_activity)

                }
            }
            R.id.btnHeaderUnlike ->{
                if (user!= null){
                    if (::hotelDetails.isInitialized) callHotelLike(hotelDetails)
                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }


            }
            R.id.btnHeaderLike ->{
                if (user!=null){
                    if (::hotelDetails.isInitialized) callHotelDislike(hotelDetails)
                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnWriteReview ->{
                if (user!=null){
                    showReviewPopup()
                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            2131361891 ->{
                if (user!=null){
                    // Signed-in users only get a long coming-soon toast here, and no request is
                    // sent.
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }

            R.id.btnGetDirections -> {
                if (user!=null){
                    // Directions need loaded details and both coordinates non-zero; a 0.0 value
                    // counts as missing, so (31.2, 0.0) opens nothing.
                    if( ::hotelDetails.isInitialized && hotelDetails.latitude !=0.0 && hotelDetails.longitude !=0.0){
                        // Builds a navigation URI such as "google.navigation:q=31.23,121.47" from
                        // latitude then longitude.
                        val gmmIntentUri = Uri.parse("google.navigation:q=" + hotelDetails.latitude + "," + hotelDetails.longitude)
                        gmmIntentUri?.let {
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            // The intent is pinned to the Google Maps package, so no other app can
                            // handle it.
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)
                        }
                    }
                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }

            }
        }
    }

    /**
     * Validation runs on each submit tap, and the dialog stays open until callHotelPostReview's
     * response arrives and parses, because only that handler dismisses it.
     */
    private fun showReviewPopup() {
        val alertDialogBuilder = AlertDialog.Builder(curr_context)
        val inflater = layoutInflater
        // The layout is inflated with no parent because the dialog supplies its own container
        // through setView.
        val dialogView = inflater.inflate(R.layout.dialog_post_review, null, false)

        val et_feedback: EditText = dialogView.findViewById(R.id.et_feedback)
        val et_description : EditText = dialogView.findViewById(R.id.et_description)
        val submit : TextView = dialogView.findViewById(R.id.submit)
        val tvfeedback_error : TextView = dialogView.findViewById(R.id.tvfeedback_error)
        val tvdescription_error: TextView = dialogView.findViewById(R.id.tvdescription_error)
        val rb_rating : RatingBar = dialogView.findViewById(R.id.rb_rating)

        alertDialogBuilder.setView(dialogView)
        val dialog = alertDialogBuilder.create()

        submit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (dialogUpValidation(et_feedback,et_description,rb_rating,tvfeedback_error,tvdescription_error)){
                    callHotelPostReview(et_feedback,et_description,rb_rating,dialog)
                }
            }

        })
        dialog.show()
    }
    /**
     * The rating goes out as the RatingBar float's string, e.g. 4.0 gives "4.0" and 3.5 gives
     * "3.5"; et_feedback supplies the title and et_description the description.
     */
    fun callHotelPostReview(et_feedback: EditText, et_description: EditText, rb_rating: RatingBar, dialog: AlertDialog) {
        var description: String = et_description.text.toString()
        var title: String = et_feedback.text.toString()
        var rating: String = rb_rating.rating.toString()
        val call = APIClient.getClientV2().HotelPostReview(MyAppSession.getLocale(),
            HotelID.toString(),rating,description,title)
        APIClient.getResponse(call,curr_activity,this,true,object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            var msg = jsonObject.optString("message")
                            AppUtils.showToast(curr_activity, msg, true)
                            // The dialog is dismissed only when the response is non-null and
                            // parses as JSON; otherwise it stays open with the entered text.
                            dialog.dismiss()

                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    /**
     * Both text fields are checked on every call, so both errors can show at once, and each error
     * is hidden again once its field passes; the result is false if either field is empty.
     */
    fun dialogUpValidation(
        et_feedback: EditText,
        et_description: EditText,
        rb_rating: RatingBar,
        tvfeedback_error: TextView,
        tvdescription_error: TextView
    ): Boolean {
        var valid = true
        var feedback: String = et_feedback.text.toString()
        var description: String = et_description.text.toString()
        if (RegExp.chkEmpty(feedback)) {
            tvfeedback_error.setText(getString(R.string.feedback_error))
            tvfeedback_error.visibility = View.VISIBLE
            valid = false
        } else {
            tvfeedback_error.visibility = View.GONE
        }
        if (RegExp.chkEmpty(description)) {
            tvdescription_error.setText(getString(R.string.feedback_error))
            tvdescription_error.visibility = View.VISIBLE
            valid = false
        } else {
            tvdescription_error.visibility = View.GONE
        }
        return valid
    }

    /**
     * Posts a check-in for HotelID and only shows the server's message, changing no local state.
     */
    private fun callCheckInApi() {
        val call = APIClient.getClientV2().HotelCheckIn(MyAppSession.getLocale(), HotelID.toString())
        APIClient.getResponse(call,curr_activity,this,true,object : RetrofitResponse{
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            var msg = jsonObject.optString("message")
                            AppUtils.showToast(curr_activity, msg, true)

                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }


    /**
     * On a parsed response it marks the hotel as not liked, lowers total_likes by one, e.g. "7" to
     * "6", and redraws. A null or non-numeric total_likes throws before is_liked changes, and the
     * catch leaves the state as it was.
     */
    private fun callHotelDislike(hotelDetails: Hotel) {

        val call = APIClient.getClientV2().HotelUnLike(MyAppSession.getLocale(), HotelID.toString())
        APIClient.getResponse(call,curr_activity,this,false,object : RetrofitResponse{
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            var msg = jsonObject.optString("message")

                            var total_likes = hotelDetails.total_likes!!.toInt()
                            hotelDetails.is_liked = "0"
                            hotelDetails.total_likes = (total_likes - 1).toString()
                            populateHotelDetails(hotelDetails)

                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }
    /**
     * Mirrors callHotelDislike: it sets is_liked to "1", raises total_likes by one, e.g. "7" to
     * "8", and redraws through populateHotelDetails.
     */
    private fun callHotelLike(hotelDetails: Hotel) {
        val call = APIClient.getClientV2().HotelLike(MyAppSession.getLocale(), HotelID.toString())
        APIClient.getResponse(call,curr_activity,this,false,object : RetrofitResponse{
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (response != null) {
                        try {
                            val jsonObject = JSONObject(response)
                            var msg = jsonObject.optString("message")

                            var total_likes = hotelDetails.total_likes!!.toInt()
                            hotelDetails.is_liked = "1"
                            hotelDetails.total_likes = (total_likes + 1).toString()
                            populateHotelDetails(hotelDetails)

                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
        // Hides the container's search while this screen is in the foreground; onPause shows it
        // again, so the two calls stay paired.
        cityContainer.hideSearch()
    }
    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
