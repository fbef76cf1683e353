/*
 * Shows the details of one tour item inside a parent fragment that must implement CityContainer.
 * onCreateView caches the activity, context, parent and stored user. onViewCreated then reads the
 * arguments, requests the item from the server, builds the media and reviews tabs and wires the
 * clicks. A successful response is mapped to a Tours object that fills the text fields, like icons
 * and a three-column working-hours grid. Like and unlike change that same object in place and
 * repaint it without fetching again, and every action except back needs a stored user, otherwise
 * the login activity opens.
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
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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

import com.google.gson.Gson

import org.json.JSONObject

import retrofit2.Call

class TouristsDetailsFragment : Fragment(), View.OnClickListener {
    /**
     * Backing list for the hours adapter; it is cleared and refilled on every repaint instead of
     * being replaced.
     */
    internal var arrworkinghours = ArrayList<BusinessDays>()
    lateinit var curr_activity: Activity
    lateinit var rootView: View
    lateinit var curr_context: Context
    lateinit var adapterWorkingHours: AdapterWorkingHours
    lateinit var manager: GridLayoutManager
    lateinit var curr_Fragment: Fragment
    /**
     * The parent fragment cast to CityContainer; the cast in onCreateView throws if the parent
     * does not implement it.
     */
    lateinit var cityContainer: CityContainer
    /**
     * Assigned only after a details response parses, so onClick checks isInitialized before using
     * it.
     */
    lateinit var toursDetails: Tours
    /**
     * Null means no logged-in user. It is read only in onCreateView, so a login made elsewhere is
     * seen only once the view is created again.
     */
    var user: User? = null
    /**
     * Defaults to 0 when no arguments are given. It is sent as a string to the details, like,
     * unlike and check-in calls and as TemplateId to both tabs.
     */
    var TouristsID = 0

    var TouristsName: String? = null
    var CatID = 0


    /**
     * The !! on activity, context and parentFragment throw unless this fragment is attached inside
     * a parent fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView= inflater.inflate(R.layout.fragment_tour_details, container, false)
        curr_activity = activity!!
        curr_context = context!!
        curr_Fragment = parentFragment!!
        user =
            MyAppPreferences.getInstance(context).getUserDetails();

        cityContainer=curr_Fragment as CityContainer

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // intentData must run first because the request and the tab bundle both read TouristsID
        // and CatID, and it must run here rather than in onCreateView because it uses getView.
        intentData()
        callTOuristsDetails()
        PagerPortion(view.findViewById(R.id.Pager))
        setlistener()
    }

    /**
     * Sends locale, item id and category id as strings. The body's "data" object is mapped by Gson
     * to Tours. The isAdded check drops replies that arrive after the fragment is detached, and
     * any parse error is only printed, leaving the fields empty.
     */
    private fun callTOuristsDetails() {
        val call: Call<String> = APIClient.getClientV2().TourDetails(
            MyAppSession.getLocale(),
            TouristsID.toString(),
            CatID.toString()

        )
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(body: String?) {
                if (isAdded() && body != null) {
                    try {
                        val obj = JSONObject(body)
                        val jsonObject = obj.getJSONObject("data")
                        toursDetails =
                            Gson().fromJson(jsonObject.toString(), Tours::class.java)
                        populateParkDetails(toursDetails);
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * A null argument does nothing. The counts are joined with a localized word, so total_reviews
     * 12 shows "12 " followed by the reviews string.
     */
    private fun populateParkDetails(thingsDetails: Tours?) {
        if (thingsDetails != null) {

            AppUtils.setText(getView()!!.findViewById<CircularBoldTextView>(R.id.tv_CityName), thingsDetails!!.name)
            AppUtils.setText(getView()!!.findViewById<CircularBookTextView>(R.id.tv_rating), thingsDetails!!.average_rating)
            AppUtils.setText(getView()!!.findViewById<CircularBookTextView>(R.id.tv_rating), thingsDetails!!.average_rating)
            AppUtils.setText(getView()!!.findViewById<CircularBookTextView>(R.id.tv_totalreviews), "" + thingsDetails!!.total_reviews + " " + curr_activity!!.getString(R.string.reviews))
            AppUtils.setText(getView()!!.findViewById<CircularMediumTextView>(R.id.tvLocationName), thingsDetails!!.address)
            AppUtils.setText(getView()!!.findViewById<CircularMediumTextView>(R.id.tvPhoeno), thingsDetails!!.phone_number)
            AppUtils.setText(getView()!!.findViewById<CircularMediumTextView>(R.id.tvEmail), thingsDetails!!.email)
            AppUtils.setText(getView()!!.findViewById<TextView>(R.id.tvDescription), thingsDetails!!.description)
            // An is_reviewed value of exactly 1 hides the write-review button; any other value
            // shows it.
            if(thingsDetails.is_reviewed==1){
                getView()!!.findViewById<CircularMediumTextView>(R.id.btnWriteReviews).visibility = View.GONE
            }else{
                getView()!!.findViewById<CircularMediumTextView>(R.id.btnWriteReviews).visibility = View.VISIBLE
            }
            AppUtils.setText(getView()!!.findViewById<CircularMediumTextView>(R.id.tv_totalCheckIn), "" + thingsDetails!!.total_visits + " " + curr_activity!!.getString(R.string.peopleVisit))
            AppUtils.setText(getView()!!.findViewById<CircularBookTextView>(R.id.tv_noofLikes), "" + thingsDetails!!.total_likes + " " + curr_activity!!.getString(R.string.likes))

            // Builds the image path with the "Malls" segment and loads it cropped, using
            // default_listing as the placeholder.
            val str = AppUtils.setImagePath(thingsDetails.file, "Malls")
            AppUtils.loadImageCrop(
                str,
                getView()!!.findViewById(R.id.iv_Img),
                R.drawable.default_listing,
                140,
                512
            )
            // When is_liked is "0", the unlike image is shown, and tapping it sends a like. Any
            // other value shows the like image, which sends an unlike.
            if (thingsDetails!!.is_liked.equals("0")) {
                getView()!!.findViewById<ImageView>(R.id.btnHeaderUnlike).visibility = View.VISIBLE
                getView()!!.findViewById<ImageView>(R.id.btnHeaderLike).visibility = View.GONE
            } else {
                getView()!!.findViewById<ImageView>(R.id.btnHeaderLike).visibility = View.VISIBLE
                getView()!!.findViewById<ImageView>(R.id.btnHeaderUnlike).visibility = View.GONE
            }
            // The grid is rebuilt only when business_days has entries; an empty or null list
            // leaves whatever grid is already there.
            if (thingsDetails!!.business_days != null && thingsDetails!!.business_days!!.size > 0) {

                // A new layout manager and adapter are made on each repaint, and they share
                // arrworkinghours.
                manager = GridLayoutManager(curr_context, 3);
                getView()!!.findViewById<RecyclerView>(R.id.rvHours).setLayoutManager(manager)
                // this runs again after every like/dislike, so start from an empty list
                arrworkinghours.clear()
                arrworkinghours.addAll(thingsDetails!!.business_days!!)

                adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                getView()!!.findViewById<RecyclerView>(R.id.rvHours).setAdapter(adapterWorkingHours)


            }
        }

    }

    /**
     * A missing key yields 0 from getInt and null from getString. The title view is looked up
     * through getView, so this needs the view to exist already.
     */
    private fun intentData() {
        if (getArguments() != null) {
            TouristsID = getArguments()!!.getInt("TouristsID")
            CatID = getArguments()!!.getInt("CatID")
            TouristsName = getArguments()!!.getString("TouristsName")
            getView()!!.findViewById<CircularBoldTextView>(R.id.tvTittle).setText(TouristsName)
        }

    }

    /**
     * All six views send their clicks to onClick, which tells them apart by id.
     */
    private fun setlistener() {
        getView()!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        getView()!!.findViewById<ImageView>(R.id.btnHeaderUnlike).setOnClickListener(this)
        getView()!!.findViewById<ImageView>(R.id.btnHeaderLike).setOnClickListener(this)
        getView()!!.findViewById<LinearLayout>(R.id.btnCheckIn).setOnClickListener(this)
        getView()!!.findViewById<CircularMediumTextView>(R.id.btnGetDirections).setOnClickListener(this)
        getView()!!.findViewById<ImageView>(R.id.btn_Options).setOnClickListener(this)
    }

    /**
     * Uses childFragmentManager so the tab fragments belong to this fragment. Media is added first
     * and reviews second, so that is the tab order.
     */
    private fun PagerPortion(pager: ViewPager) {
        val tabs = getView()!!.findViewById<TabLayout>(R.id.tab_layout)
        tabs.setTabGravity(TabLayout.GRAVITY_FILL)
        val adapter = ViewPagerAdapter(childFragmentManager)
        // One Bundle instance, with TemplateId set to TouristsID and templateType set to 1, is
        // handed to both child fragments.
        val Bundle = Bundle()
        Bundle.putInt("TemplateId", TouristsID)
        Bundle.putInt("templateType", 1)

        var mediaFragment = TourMediaFragment()
        mediaFragment!!.setArguments(Bundle)
        adapter.addFragment(mediaFragment, curr_activity.getString(R.string.media))

        var reviewFragment = ReviewsFragment()
        reviewFragment!!.setArguments(Bundle)
        adapter.addFragment(reviewFragment, curr_activity.getString(R.string.reviews))


        pager.setAdapter(adapter)
        // Creates the tabs from the pager adapter's pages and titles.
        getView()!!.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(pager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })


    }

    /**
     * Runs once any reply parses as JSON. It reads the count before changing it, then sets
     * is_liked to "0" and lowers total_likes, so "5" becomes "4", and repaints. A total_likes that
     * is not numeric throws inside the try, and nothing changes.
     */
    private fun callDislike(thingsDetails: Tours?) {
        val call: Call<String> = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(),TouristsID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(body: String?) {
                if (isAdded() && body != null) {
                    try {
                        val obj = JSONObject(body)
                        val message = obj.optString("message")
                        var likecount = thingsDetails!!.total_likes!!.toInt()
                        thingsDetails!!.is_liked = "0"
                        thingsDetails!!.total_likes = "" + (likecount - 1)

                        populateParkDetails(thingsDetails);

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Mirrors callDislike: is_liked becomes "1" and total_likes goes up, so "5" becomes "6", then
     * the same object is repainted.
     */
    private fun callLike(touristsDetails: Tours?) {
        val call: Call<String> = APIClient.getClientV2().TourLike(MyAppSession.getLocale(),TouristsID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(body: String?) {
                if (isAdded() && body != null) {
                    try {
                        val obj = JSONObject(body)
                        val message = obj.optString("message")
                        var likecount = touristsDetails!!.total_likes!!.toInt()
                        touristsDetails!!.is_liked = "1"
                        touristsDetails!!.total_likes = "" + (likecount + 1)

                        populateParkDetails(touristsDetails);

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * The like image is shown only while the item is liked, so tapping it unlikes; the unlike
     * image likes. Back is the only action that needs no user.
     */
    override fun onClick(v: View?) {
        when (v!!.getId()) {
            R.id.ivBack -> curr_activity.onBackPressed()
            R.id.btnHeaderLike -> {
                if (user != null) {
                    if (::toursDetails.isInitialized) callDislike(toursDetails);
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnHeaderUnlike -> {
                if (user != null) {
                    if (::toursDetails.isInitialized) callLike(toursDetails);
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

            R.id.btn_Options -> {
                if (user != null) {
                    // A logged-in user only gets a coming-soon toast here.
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show();
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnGetDirections -> {
                if (user != null) {
                    // A coordinate of exactly 0.0 on either axis counts as no location, so nothing
                    // happens.
                    if (::toursDetails.isInitialized && toursDetails.latitude != 0.0 && toursDetails.longitude != 0.0) {
                        // Builds a navigation URI from the two coordinates, so 31.2 and 121.5 give
                        // "google.navigation:q=31.2,121.5".
                        val gmmIntentUri = Uri.parse("google.navigation:q=" + toursDetails.latitude + "," + toursDetails.longitude)

                        if (gmmIntentUri != null) {
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            // Limits the intent to the Google Maps app package, so no other map
                            // app is offered.
                            mapIntent.setPackage("com.google.android.apps.maps")
                            startActivity(mapIntent)


                        }
                    }
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }

        }
    }

    /**
     * Shows the server's "message" as a toast; optString yields an empty string when the key is
     * missing.
     */
    private fun callCheckInApi() {
        val call: Call<String> = APIClient.getClientV2().TourCheckIn(MyAppSession.getLocale(), TouristsID.toString()
        )
        APIClient.getResponse(call, curr_activity, this, true, object : RetrofitResponse {
            override fun onResponse(body: String?) {
                if (isAdded() && body != null) {
                    try {
                        val obj = JSONObject(body)
                        val message = obj.optString("message")
                        AppUtils.showToast(curr_activity, message, true);

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Hides the parent's search while this screen is resumed; onPause shows it again, so the
        // two calls always come in pairs.
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
}
