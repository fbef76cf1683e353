/*
 * Shows one mosque's details inside a parent fragment: it fetches them from the server using the
 * ID passed in the arguments, then fills in the name, address, visit and like counts, image and
 * like state. onCreateView captures the activity, the parent fragment, the context and the stored
 * user. onViewCreated then reads the arguments, starts the details request, builds a one-page
 * media pager and wires the click handlers, in that order. Like and unlike replies change the
 * fetched Mosques object in place and redraw it through the same populate method. Every action
 * except back needs a stored user and otherwise opens the login screen.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.custom_ui.CircularMediumTextView
import app.wm.chinatravel.modal.Mosques
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson

import java.util.Locale

import org.json.JSONObject

class MosquesDetailsFragment : Fragment(), View.OnClickListener {
    /**
     * MosqueID and CatID stay 0 until intentData copies them from the arguments; a CatID of 0
     * means no category is sent.
     */
    var MosqueID: Int = 0
    var CatID: Int = 0
    var MosqueName: String? = null
    lateinit var curr_Fragment: Fragment
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var rootView: View
    lateinit var cityContainer: CityContainer
    lateinit var mosquesDetails: Mosques
    lateinit var manager: GridLayoutManager
    /**
     * Read once in onCreateView; a null user gates every click action except back, and a login
     * made elsewhere is only seen after the view is created again.
     */
    var user: User? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_mosquesdetails, container, false)

        // These !! calls throw if the fragment has no activity or is not nested in a parent
        // fragment, and the cast below further requires that parent to be a CityContainer.
        curr_activity = activity!!
        curr_Fragment = parentFragment!!
        user = MyAppPreferences.getInstance(context).userDetails
        cityContainer = curr_Fragment as CityContainer
        curr_context = context!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // intentData must run first, because callMosqueDetails and PagerPortion both read
        // MosqueID, which is still 0 before the arguments are copied.
        intentData()
        callMosqueDetails()
        PagerPortion(view.findViewById<ViewPager>(R.id.MosquesPager))
        setlistener()
    }

    private fun callMosqueDetails() {
        // A CatID of 5 is sent as "5"; a CatID of 0, including one absent from the arguments, is
        // sent as an empty string.
        val catIdForApi = if (CatID != 0) CatID.toString() else ""
        val call = APIClient.getClientV2().MosqueDetails(
            MyAppSession.getLocale(),
            MosqueID.toString(),
            catIdForApi
        )
        APIClient.getResponse(call, curr_activity, this, false, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                // isAdded drops replies that arrive after the fragment is detached, since
                // populateMosqueDetails uses view!! and curr_activity. A reply without a "data"
                // object throws inside the try and is only printed, leaving the screen blank.
                if (isAdded && response != null) {
                    try {
                        val jsonobject = JSONObject(response)
                        val data = jsonobject.getJSONObject("data")
                        // mosquesDetails is assigned only here, on a successful parse. The like,
                        // unlike and directions handlers read it, so they do nothing until this
                        // reply has arrived.
                        mosquesDetails = Gson().fromJson(data.toString(), Mosques::class.java)
                        populateMosqueDetails(mosquesDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Called after the first fetch and again after each like or unlike. The count labels join the
     * raw server string and a localized word, so a total_likes of "12" shows as "12 " followed by
     * the likes string.
     */
    private fun populateMosqueDetails(mosquesDetails: Mosques?) {
        if (mosquesDetails != null) {
            AppUtils.setText(view!!.findViewById<CircularBoldTextView>(R.id.tv_Name), mosquesDetails.name)
            AppUtils.setText(view!!.findViewById<CircularBookTextView>(R.id.tv_Address), mosquesDetails.address)
            AppUtils.setText(
                view!!.findViewById<CircularMediumTextView>(R.id.tv_totalCheckIn),
                mosquesDetails.total_visits + " " + curr_activity.getString(R.string.peopleVisit)
            )
            AppUtils.setText(
                view!!.findViewById<CircularBookTextView>(R.id.tv_noofLikes),
                mosquesDetails.total_likes + " " + curr_activity.getString(R.string.likes)
            )
            view!!.findViewById<TextView>(R.id.tvDesc).visibility=View.GONE
            AppUtils.setText(
                view!!.findViewById<TextView>(R.id.tvDesc),
                mosquesDetails.total_likes + " " + curr_activity.getString(R.string.likes)
            )
            // The image path is built by AppUtils.setImagePath under "Mosques", with
            // default_listing as the fallback drawable and 400 and 768 as the crop sizes.
            AppUtils.loadImageCrop(
                AppUtils.setImagePath(mosquesDetails.file, "Mosques"),
                view!!.findViewById<ImageView>(R.id.imageView1),
                R.drawable.default_listing,
                400, 768
            )
            // When is_liked is "0", the btnHeaderUnlike icon is shown and a tap on it sends a
            // like. Any other value, null included, shows btnHeaderLike, and a tap on that sends
            // an unlike.
            if (mosquesDetails.is_liked == "0") {
                view!!.findViewById<ImageView>(R.id.btnHeaderUnlike).visibility=View.VISIBLE
                view!!.findViewById<ImageView>(R.id.btnHeaderLike).visibility=View.GONE
            } else {
                view!!.findViewById<ImageView>(R.id.btnHeaderLike).visibility=View.VISIBLE
                view!!.findViewById<ImageView>(R.id.btnHeaderUnlike).visibility=View.GONE
            }

        }
    }

    private fun intentData() {
        val mBundle: Bundle? = arguments
        // mBundle?.getInt is null only when there are no arguments at all; keys missing from an
        // existing bundle read as 0 or null.
        if (mBundle?.getInt("MosqueID") != null) {
            MosqueID = mBundle.getInt("MosqueID")
            CatID = mBundle.getInt("CatID")
            MosqueName = mBundle.getString("MosqueName")
            // The title comes from the arguments, so it appears before, and even without, a
            // successful details reply.
            view!!.findViewById<CircularBoldTextView>(R.id.tvTittle).text = MosqueName
        }
    }

    private fun setlistener() {
        // All six views report to this fragment's onClick, which dispatches on the view id.
        view!!.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.btnCheckIn).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnHeaderLike).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnHeaderUnlike).setOnClickListener(this)
        view!!.findViewById<CircularMediumTextView>(R.id.btnGetDirections).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btn_Options).setOnClickListener(this)
    }

    /**
     * Sends a check-in for the current MosqueID and toasts the server's "message" field; optString
     * yields an empty string when that field is absent. The visit count on screen is not refreshed
     * here.
     */
    private fun callCheckInApi() {
        val call = APIClient.getClientV2().MosqueCheckIn(MyAppSession.getLocale(), MosqueID.toString())
        APIClient.getResponse(call, curr_activity, this, true, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded && response != null) {
                    try {
                        val jsonobject = JSONObject(response)
                        val msg = jsonobject.optString("message")
                        AppUtils.showToast(curr_activity, msg, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Builds a pager with a single media tab holding a MosqueMediaFragment, which receives
     * MosqueID under the key "TemplateId". Using childFragmentManager ties that page's lifecycle
     * to this fragment.
     */
    private fun PagerPortion(mViewPager: ViewPager) {
        // GRAVITY_FILL makes the tabs share the bar's full width.
        view!!.findViewById<TabLayout>(R.id.tab_layout2).tabGravity = TabLayout.GRAVITY_FILL

        val adapter = ViewPagerAdapter(childFragmentManager)
        var bundle = Bundle()
        bundle.putInt("TemplateId", MosqueID)
        val apartmentsFragment = MosqueMediaFragment()
        apartmentsFragment.arguments = bundle
        adapter.addFragment(apartmentsFragment, curr_activity.getString(R.string.media))

        mViewPager.adapter = adapter
        view!!.findViewById<TabLayout>(R.id.tab_layout2).setupWithViewPager(mViewPager)
        val pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        }
        mViewPager.addOnPageChangeListener(pageChangeListener)
    }

    /**
     * Returns the value of the when; an unknown id falls to the empty else branch.
     */
    override fun onClick(erview: View) {
        return when (erview.id) {
            R.id.btn_Options -> {
                if (user != null) {
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnHeaderLike -> {
                if (user != null) {
                    //UnLike
                    if (!::mosquesDetails.isInitialized) return
                    callMosqueDislike(mosquesDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnHeaderUnlike -> {
                if (user != null) {
                    //Like
                    if (!::mosquesDetails.isInitialized) return
                    callMosqueLike(mosquesDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnGetDirections -> {
                if (user != null) {
                    if (!::mosquesDetails.isInitialized) return
                    // Locale.ENGLISH keeps a dot as the decimal separator. %f prints six decimals,
                    // so a latitude of 39.9042 and a longitude of 116.4074 give
                    // "geo:39.904200,116.407400". Under a comma-decimal locale the coordinates
                    // would not parse as a geo URI.
                    val strUri = String.format(
                        Locale.ENGLISH,
                        "geo:%f,%f",
                        mosquesDetails.latitude,
                        mosquesDetails.longitude
                    )
                    val mapIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
                    // ACTION_VIEW with a geo URI hands the coordinates to whichever installed app
                    // handles map locations.
                    curr_activity.startActivity(mapIntent)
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
            R.id.ivBack -> {
                // Back is delegated to the hosting activity and needs no logged-in user.
                curr_activity.onBackPressed()
            }
            else -> {

            }
        }
    }

    /**
     * The parameter refers to the same object as the field, passed in from onClick. On any reply,
     * the count is decreased locally and is_liked is set to "0" without reading the server result,
     * so "12" becomes "11" and the header switches to the unlike icon. A null or non-numeric
     * total_likes throws inside the try, and the screen stays as it was.
     */
    private fun callMosqueDislike(mosquesDetails: Mosques) {
        val call = APIClient.getClientV2().MosqueUnLike(MyAppSession.getLocale(), MosqueID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded && response != null) {
                    try {
                        val jsonobject = JSONObject(response)
                        val msg = jsonobject.optString("message")
                        var like = mosquesDetails.total_likes!!.toInt()
                        mosquesDetails.is_liked = "0"
                        mosquesDetails.total_likes = "${like - 1}"
                        populateMosqueDetails(mosquesDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * This is the mirror of callMosqueDislike. On reply, is_liked becomes "1" and the local count
     * goes up by one, so "12" becomes "13" and the header switches to the like icon.
     */
    private fun callMosqueLike(mosquesDetails: Mosques) {
        val call = APIClient.getClientV2().MosqueLike(MyAppSession.getLocale(), MosqueID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object :
            RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded && response != null) {
                    try {
                        val jsonobject = JSONObject(response)
                        val msg = jsonobject.optString("message")
                        var like = mosquesDetails.total_likes!!.toInt()
                        mosquesDetails.is_liked = "1"
                        mosquesDetails.total_likes = "${like + 1}"
                        populateMosqueDetails(mosquesDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Hides the parent's rl_top bar while this fragment is in the foreground. It throws if the
        // parent's view or the bar no longer exists.
        cityContainer.view!!.findViewById<RelativeLayout>(R.id.rl_top)!!.visibility =
            View.GONE
    }

    override fun onPause() {
        super.onPause()
        // Shows the bar again when this fragment pauses, so onResume and onPause must stay paired
        // for the parent's header to be restored.
        cityContainer.view!!.findViewById<RelativeLayout>(R.id.rl_top)!!.visibility =
            View.VISIBLE
    }
}
