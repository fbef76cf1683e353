/*
 * Shows the details of one entertainment entry inside a parent fragment, and lets the user check
 * in, like or unlike it, or start navigation to it. onViewCreated does four things in order: it
 * reads the id, category and name from the arguments, requests the details, builds a media/reviews
 * pager and attaches the click handlers. The details response is parsed into the
 * entertainmentDetails field. populateShoppingDetails renders that field, and the like, unlike and
 * directions handlers read it later. Like and unlike responses change that same object in place
 * and render it again, so the screen shows counts adjusted locally rather than fetched again.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterWorkingHours
import app.wm.chinatravel.adapters.ViewPagerAdapter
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

class EntertainmentDetailsFragment : Fragment(), View.OnClickListener {
    /**
     * Read once in onCreateView and not refreshed afterwards; onClick treats null as logged out.
     */
    var user: User? = null
    lateinit var rootView: View
    lateinit var curr_activity: Activity
    lateinit var curr_Fragment: Fragment
    lateinit var curr_context: Context
    lateinit var adapterWorkingHours: AdapterWorkingHours
    /**
     * Backing list handed to AdapterWorkingHours; each render clears and refills it so that it
     * mirrors the latest business_days.
     */
    internal var arrworkinghours = java.util.ArrayList<BusinessDays>()
    lateinit var manager: GridLayoutManager
    lateinit var cityContainer: CityContainer
    /**
     * Set only after a details response parses; onClick checks isInitialized, so taps before that,
     * or after a failed parse, do nothing.
     */
    lateinit var entertainmentDetails: Tours
    var EntertainmentName: String? = null
    /**
     * Both stay 0 when the fragment has no arguments, and are then sent as "0" in the requests.
     */
    var EntertainmentID: Int = 0
    var CatID: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_tour_details, container, false)
        // These !! calls throw if the fragment is detached or not nested in a parent fragment, and
        // the cast below throws unless that parent is a CityContainer.
        curr_activity = activity!!
        curr_Fragment = parentFragment!!
        curr_context = context!!
        user = MyAppPreferences.getInstance(context).getUserDetails()
        cityContainer = curr_Fragment as CityContainer
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // intentData must run first, because the details request and the pager tabs both use
        // EntertainmentID, and the details request also sends CatID.
        intentData()
        callEntertainmentDetails()
        PagerPortion(Pager)
        setlistener()
    }

    private fun callEntertainmentDetails() {
        val call = APIClient.getClientV2().TourDetails(MyAppSession.getLocale(), EntertainmentID.toString(), CatID.toString())
        APIClient.getResponse(call, curr_activity, this@EntertainmentDetailsFragment, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // isAdded keeps the callback from touching the synthetic views if the fragment was
                // removed while the request was in flight.
                if (isAdded && response != null) {
                    try {
                        val jObj = JSONObject(response)
                        // Only the "data" object is mapped to Tours; a missing key or bad JSON
                        // lands in the catch and leaves the screen unpopulated.
                        val jsonObject = jObj.getJSONObject("data")
                        entertainmentDetails = Gson().fromJson(jsonObject.toString(), Tours::class.java)
                        populateShoppingDetails(entertainmentDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Called again after like and unlike to refresh the counts and the heart from the modified
     * object.
     */
    private fun populateShoppingDetails(shoppingDetails: Tours?) {
        if (shoppingDetails != null) {
            AppUtils.setText(tv_CityName, shoppingDetails.name)
            AppUtils.setText(tv_rating, shoppingDetails.average_rating)
            AppUtils.setText(tv_totalreviews, shoppingDetails.total_reviews.toString() + " " + curr_activity.getString(R.string.reviews))
            AppUtils.setText(tvLocationName, shoppingDetails.address)
            AppUtils.setText(tvPhoeno, shoppingDetails.phone_number)
            AppUtils.setText(tvEmail, shoppingDetails.email)
            AppUtils.setText(tv_totalCheckIn, shoppingDetails.total_visits.toString() + " " + curr_activity.getString(R.string.peopleVisit))
            AppUtils.setText(tv_noofLikes, shoppingDetails.total_likes.toString() + " " + curr_activity.getString(R.string.likes))
            AppUtils.loadImageCrop(AppUtils.setImagePath(shoppingDetails.file, "Malls"), iv_Img, R.drawable.default_listing, 140, 512)

            // The filled heart (btnHeaderLike) is shown when the entry is already liked
            if (shoppingDetails.is_liked.equals("0")) {
                btnHeaderUnlike.visibility = View.VISIBLE
                btnHeaderLike.visibility = View.GONE
            } else {
                btnHeaderLike.visibility = View.VISIBLE
                btnHeaderUnlike.visibility = View.GONE
            }

            // The three-column grid and a new adapter are set only when there are business days; a
            // null or empty list leaves rvHours as it was.
            if (shoppingDetails.business_days != null && shoppingDetails.business_days!!.size > 0) {
                manager = GridLayoutManager(curr_context, 3)
                rvHours.layoutManager = manager
                arrworkinghours.clear()
                arrworkinghours.addAll(shoppingDetails.business_days!!)
                adapterWorkingHours = AdapterWorkingHours(curr_activity, arrworkinghours)
                rvHours.adapter = adapterWorkingHours
            }
        }
    }

    private fun intentData() {
        val arguments = arguments
        if (arguments != null) {
            EntertainmentID = arguments.getInt("EntertainmentID")
            CatID = arguments.getInt("CatID")
            EntertainmentName = arguments.getString("EntertainmentName")
            // Runs from onViewCreated, so the synthetic tvTittle already resolves against the
            // inflated view.
            tvTittle.text = EntertainmentName
        }
    }

    private fun callCheckInApi() {
        // Only shows the server's message as a toast; the visit count on screen is not changed.
        val call = APIClient.getClientV2().TourCheckIn(MyAppSession.getLocale(), EntertainmentID.toString())
        APIClient.getResponse(call, curr_activity, this@EntertainmentDetailsFragment, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded && response != null) {
                    try {
                        val jObj = JSONObject(response)
                        val message = jObj.optString("message")
                        AppUtils.showToast(curr_activity, message, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Both pages get the same Bundle, which carries EntertainmentID under the key TemplateId; tabs
     * appear in the order they are added, media then reviews.
     */
    private fun PagerPortion(pager: ViewPager?) {
        tab_layout.tabGravity = TabLayout.GRAVITY_FILL
        // The child manager is used because the pages are fragments nested inside this one.
        val fragmentManager = childFragmentManager!!
        val adapter = ViewPagerAdapter(fragmentManager)
        val b = Bundle()
        b.putInt("TemplateId", EntertainmentID)
        var fragment: Fragment
        fragment = TourMediaFragment()
        fragment.arguments = b
        adapter.addFragment(fragment, curr_activity.getString(R.string.media))
        fragment = TourReviewsFragment()
        fragment.arguments = b
        adapter.addFragment(fragment, curr_activity.getString(R.string.reviews))
        pager!!.adapter = adapter
        tab_layout.setupWithViewPager(pager)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    private fun setlistener() {
        ivBack.setOnClickListener(this)
        btnCheckIn.setOnClickListener(this)
        btnHeaderLike.setOnClickListener(this)
        btnHeaderUnlike.setOnClickListener(this)
        btnGetDirections.setOnClickListener(this)
        btn_Options.setOnClickListener(this)
    }

    /**
     * Every action except back needs a logged-in user; without one, the login activity opens
     * instead.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> curr_activity.onBackPressed()
            R.id.btnCheckIn -> if (user != null) {
                callCheckInApi()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.btnGetDirections -> if (user != null) {
                // Navigation starts only when both coordinates are nonzero. For latitude 31.23 and
                // longitude 121.47 the URI is google.navigation:q=31.23,121.47, and it is sent to
                // the Google Maps app only.
                if (::entertainmentDetails.isInitialized && entertainmentDetails.latitude != 0.0) {
                    if (entertainmentDetails.longitude != 0.0) {
                        val gmmIntentUri = Uri.parse("google.navigation:q=" + entertainmentDetails.latitude + "," + entertainmentDetails.longitude)
                        if (gmmIntentUri != null) {
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            mapIntent.`package` = "com.google.android.apps.maps"
                            startActivity(mapIntent)
                        }
                    }
                }
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.btn_Options -> if (user != null) {
                Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
            // The filled heart means the entry is already liked, so tapping it unlikes, and
            // tapping the empty heart likes.
            R.id.btnHeaderLike -> if (user != null) {
                if (::entertainmentDetails.isInitialized) callEntertainmentDislike(entertainmentDetails)
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
            R.id.btnHeaderUnlike -> if (user != null) {
                if (::entertainmentDetails.isInitialized) callEntertainmentLike(entertainmentDetails)
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
        }
    }

    private fun callEntertainmentDislike(shoppingDetails: Tours) {
        val call = APIClient.getClientV2().TourUnLike(MyAppSession.getLocale(), EntertainmentID.toString())
        APIClient.getResponse(call, curr_activity, this@EntertainmentDetailsFragment, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded && response != null) {
                    try {
                        val jObj = JSONObject(response)
                        val message = jObj.optString("message")
                        // The count is adjusted locally after the server replies, so a total_likes
                        // of "12" becomes "11". A null or non-numeric count throws into the catch,
                        // and nothing is re-rendered.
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

    private fun callEntertainmentLike(shoppingDetails: Tours) {
        val call = APIClient.getClientV2().TourLike(MyAppSession.getLocale(), EntertainmentID.toString())
        APIClient.getResponse(call, curr_activity, this@EntertainmentDetailsFragment, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded && response != null) {
                    try {
                        val jObj = JSONObject(response)
                        val message = jObj.optString("message")
                        // Mirrors the unlike path: "12" becomes "13" and is_liked becomes "1", and
                        // then the screen is redrawn.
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

    override fun onResume() {
        super.onResume()
        // Hides the parent's rl_top bar while this screen is showing, and onPause shows it again;
        // requireView throws if the parent has no view.
        cityContainer.requireView().findViewById<View>(R.id.rl_top).visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        cityContainer.requireView().findViewById<View>(R.id.rl_top).visibility = View.VISIBLE
    }
}
