/*
 * Reads the mosque id, category and name from the intent, then fetches the details and fills the
 * header, counts, image and like state when the answer arrives. The media tab is set up straight
 * away with the mosque id, without waiting for the details request. mosquesDetails is lateinit and
 * is set only once the details answer parses: the directions handler checks it first, and the like
 * handler reads it inside its try. Liking or unliking updates the local copy and redraws, with no
 * refetch.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.MosqueMediaFragment
import app.wm.chinatravel.modal.Mosques
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_mosquesdetails.*

import org.json.JSONObject

import java.util.Locale

/**
 * The activity form of MosquesDetailsFragment, opened from the mosque lists of Search, ViewAllData
 * and MosquesActivity with the MosqueID, CatID and MosqueName extras.
 */
class MosquesDetailsActivity : LocalizeActivity(), View.OnClickListener {
    /**
     * 0 when the extra is missing; it is sent as a string in every request.
     */
    var MosqueID: Int = 0
    var CatID: Int = 0
    var MosqueName: String? = null
    lateinit var mosquesDetails: Mosques
    /**
     * Read once in onCreate, so a login made from this screen is not seen until the activity is
     * created again.
     */
    var user: User? = null
    var curr_activity: Activity = this
    var curr_context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_mosquesdetails)
        user = MyAppPreferences.getInstance(curr_context).userDetails
        intentData()
        // Only starts the request; until the answer comes, the screen shows just the title from
        // the intent.
        callMosqueDetails()
        PagerPortion()
        setlistener()
    }

    private fun intentData() {
        MosqueID = intent.getIntExtra("MosqueID", 0)
        CatID = intent.getIntExtra("CatID", 0)
        MosqueName = intent.getStringExtra("MosqueName")
        // The title comes from the intent extra, not from the fetched details.
        tvTittle.text = MosqueName
    }

    private fun callMosqueDetails() {
        // 0 means no category, e.g. CatID 5 sends "5" and CatID 0 sends "".
        val catIdForApi = if (CatID != 0) CatID.toString() else ""
        val call = APIClient.getClientV2().MosqueDetails(MyAppSession.getLocale(), MosqueID.toString(), catIdForApi)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // getJSONObject throws when data is absent; the catch absorbs it and the
                        // views stay unfilled.
                        val data = JSONObject(response).getJSONObject("data")
                        mosquesDetails = Gson().fromJson(data.toString(), Mosques::class.java)
                        populateMosqueDetails(mosquesDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun populateMosqueDetails(mosquesDetails: Mosques) {
        AppUtils.setText(tv_Name, mosquesDetails.name)
        AppUtils.setText(tv_Address, mosquesDetails.address)
        // Counts arrive as strings and are joined with a label, e.g. "12" followed by a space and
        // the peopleVisit text.
        AppUtils.setText(tv_totalCheckIn, mosquesDetails.total_visits + " " + getString(R.string.peopleVisit))
        AppUtils.setText(tv_noofLikes, mosquesDetails.total_likes + " " + getString(R.string.likes))
        // The description view is always hidden on this screen.
        tvDesc.visibility = View.GONE
        AppUtils.loadImageCrop(AppUtils.setImagePath(mosquesDetails.file, "Mosques"), imageView1, R.drawable.default_listing, 400, 768)
        // Only the exact string "0" means not liked; any other value, null included, shows
        // btnHeaderLike.
        if (mosquesDetails.is_liked == "0") {
            btnHeaderUnlike.visibility = View.VISIBLE
            btnHeaderLike.visibility = View.GONE
        } else {
            btnHeaderLike.visibility = View.VISIBLE
            btnHeaderUnlike.visibility = View.GONE
        }
    }

    /**
     * A single tab: MosqueMediaFragment receives the mosque id under the TemplateId key.
     */
    private fun PagerPortion() {
        tab_layout2.tabGravity = TabLayout.GRAVITY_FILL
        val adapter = ViewPagerAdapter(supportFragmentManager)
        val bundle = Bundle()
        bundle.putInt("TemplateId", MosqueID)
        val fragment = MosqueMediaFragment()
        fragment.arguments = bundle
        adapter.addFragment(fragment, getString(R.string.media))
        MosquesPager.adapter = adapter
        // setupWithViewPager takes the tab titles from the adapter, here the media label.
        tab_layout2.setupWithViewPager(MosquesPager)
    }

    private fun setlistener() {
        ivBack.setOnClickListener(this)
        btnCheckIn.setOnClickListener(this)
        btnHeaderLike.setOnClickListener(this)
        btnHeaderUnlike.setOnClickListener(this)
        btnGetDirections.setOnClickListener(this)
        btn_Options.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.ivBack) {
            onBackPressed()
            return
        }
        // Every other action needs a logged-in user.
        if (user == null) {
            MyAppSession.openLoginActivity(curr_activity)
            return
        }
        when (v.id) {
            R.id.btn_Options -> Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
            // btnHeaderLike is shown while liked, so it unlikes; btnHeaderUnlike likes.
            R.id.btnHeaderLike -> callMosqueLikeChange(false)
            R.id.btnHeaderUnlike -> callMosqueLikeChange(true)
            R.id.btnCheckIn -> callCheckInApi()
            R.id.btnGetDirections -> {
                // Directions need the fetched coordinates, so a tap before the details arrive does
                // nothing.
                if (!::mosquesDetails.isInitialized) return
                // Locale.ENGLISH keeps a dot as the decimal separator on any device locale, e.g.
                // 39.9 and 116.4 give geo:39.900000,116.400000.
                val strUri = String.format(Locale.ENGLISH, "geo:%f,%f", mosquesDetails.latitude, mosquesDetails.longitude)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(strUri)))
            }
        }
    }

    private fun callCheckInApi() {
        val call = APIClient.getClientV2().MosqueCheckIn(MyAppSession.getLocale(), MosqueID.toString())
        APIClient.getResponse(call, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // The toast shows the server's message; check-in changes no local count.
                        AppUtils.showToast(curr_activity, JSONObject(response).optString("message"), true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun callMosqueLikeChange(like: Boolean) {
        // The flag picks the endpoint: true sends a like, false an unlike.
        val call = if (like) APIClient.getClientV2().MosqueLike(MyAppSession.getLocale(), MosqueID.toString())
        else APIClient.getClientV2().MosqueUnLike(MyAppSession.getLocale(), MosqueID.toString())
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // Parsing the answer makes a non-JSON reply fall into the catch before any
                        // local state changes.
                        JSONObject(response)
                        // Adjusts the count locally, e.g. "7" becomes "8" on a like and "6" on an
                        // unlike. A non-numeric or null count, or details not yet loaded, throws
                        // into the catch and nothing changes.
                        val likes = mosquesDetails.total_likes!!.toInt()
                        mosquesDetails.is_liked = if (like) "1" else "0"
                        mosquesDetails.total_likes = "${if (like) likes + 1 else likes - 1}"
                        // The redraw swaps the two header buttons through the is_liked check.
                        populateMosqueDetails(mosquesDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
