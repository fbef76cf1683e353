/*
 * Shows one event's details inside a parent fragment that must implement CityContainer.
 * onCreateView captures the parent, activity, context and stored user. onViewCreated then reads
 * the arguments, requests the event from the V2 client and wires the click listeners. The parsed
 * Events object in eventDetails is the shared state. Attend and maybe taps change its counters
 * locally and re-bind before their requests return, while like and unlike change it only after a
 * non-null server reply. The parent's search is hidden while this fragment is resumed and shown
 * again on pause.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterSponsors
import app.wm.chinatravel.modal.Events
import app.wm.chinatravel.modal.Schedule
import app.wm.chinatravel.modal.Sponsors
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_eventdetails.*

import org.json.JSONObject

/**
 * Acts as the single click listener for all its buttons and dispatches in onClick by view id.
 */
class EventsDetailsFragment : Fragment(), View.OnClickListener {

    /**
     * These three are set once in onCreateView with non-null assertions, so they are valid only
     * from view creation onward.
     */
    lateinit var curr_Fragment: Fragment
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    private var eventID: Int = 0
    var CatID:Int=0
    var eventName:String=""
    /**
     * Assigned only after a successful detail response, so taps that arrive earlier must check
     * isInitialized before reading it.
     */
    lateinit var eventDetails: Events
    lateinit var rootView: View
    lateinit var adapterSponsors: AdapterSponsors
    /**
     * Backing list handed to each new AdapterSponsors; it is cleared and refilled on every
     * populate rather than replaced.
     */
    internal var arrSponsors = ArrayList<Sponsors>()
    lateinit var cityContainer: CityContainer
    /**
     * Null means no logged-in user: like, options and directions then open the login screen, while
     * the attendance buttons do not consult it.
     */
    var user:User?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_eventdetails, container, false)
        // Throws if the fragment has no parent fragment, and the cast below throws
        // ClassCastException unless that parent implements CityContainer.
        curr_Fragment = this.parentFragment!!
        curr_activity = activity!!
        curr_context = context!!
        user = MyAppPreferences.getInstance(context).userDetails
        cityContainer = curr_Fragment as CityContainer

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: intentData must fill eventID and CatID before callEventDetails builds its
        // request from them.
        intentData()
        callEventDetails()
        setlistener()
    }

    private fun intentData() {
        // getInt yields a primitive, so this is null only when there are no arguments at all; a
        // missing EventID leaves eventID at 0, and a missing EventName throws on the non-null
        // assertion.
        if (arguments?.getInt("EventID") != null) {
            eventID = arguments!!.getInt("EventID", 0)
            CatID= arguments!!.getInt("CatID")
            eventName= arguments!!.getString("EventName")!!
            tvTittle.text= eventName
        }
    }


    private fun callEventDetails() {

        val call = APIClient.getClientV2().EventDetails(MyAppSession.getLocale(),eventID.toString(),CatID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // The isAdded check skips replies that arrive after the fragment is detached, when
                // the synthetic view references can no longer be used. A parse failure is only
                // logged, which leaves eventDetails uninitialized and the action buttons inert.
                if (this@EventsDetailsFragment.isAdded && response != null) {
                    try {
                        // Expects a JSON object with a "data" member, which Gson maps onto Events.
                        val obj = JSONObject(response).getJSONObject("data")
                        val gson = Gson()
                        eventDetails= gson.fromJson(obj.toString(), Events::class.java)
                        populateEventDetails(eventDetails)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
        })
    }

    private fun populateEventDetails(eventDetails: Events?) {
        // Runs after the fetch and again after every local attendance or like change, so it must
        // re-bind every view from the object's current values.
        if (eventDetails != null) {
            AppUtils.setText(tvCategory, eventDetails.name)
            AppUtils.setText(tvCatgryname, eventDetails.category_name)
            AppUtils.setText(tv_Address, eventDetails.address)
            // For a fee of 50 this shows the fees string, a space, then 50.
            AppUtils.setText(tvFees, curr_activity.getString(R.string.fees)+" "+eventDetails.fee)
            AppUtils.setText(tvdescription, eventDetails.description)
            AppUtils.setText(tv_noofLikes, eventDetails.likes.toString()+" "+curr_activity.getString(R.string.likes))
            // Reformats start_datetime from the server's UTC pattern into the month-date pattern
            // used for events.
            AppUtils.setText(tv_dates,  AppUtils.convertDateFormat(eventDetails.start_datetime,
                AppUtils.getServerUTCDateTimeFormat(),AppUtils.getEventMonthDateFormat()))
            AppUtils.setText(tvAttending, eventDetails.attendee.toString()+" "+curr_context.getString(R.string.attending))
            AppUtils.setText(tvMay, eventDetails.not_sure_attendee.toString()+" "+curr_context.getString(R.string.maybe))
            AppUtils.setText(tvComments, eventDetails.comments)
            AppUtils.setText(tvShares, eventDetails.shares)

            AppUtils.loadImageCrop(AppUtils.setImagePath(eventDetails.cover_image, "Events"),ivCity,R.drawable.default_listing,140,512)


            // Each non-null schedule adds "date start -end" and a blank line. Two entries
            // therefore give two lines separated by an empty line. With no schedules, tv_Eventtime
            // keeps whatever text it already had.
            if (eventDetails.schedules != null && eventDetails.schedules!!.size>0) {
                var schedule:Schedule?=null
                var list=""

               val arr=eventDetails.schedules!!
                for (i in arr.indices){
                    schedule= eventDetails.schedules!![i]
                    println(schedule)
                    if(schedule!=null){
                        list+=schedule.date+" "+schedule.start_time + " -"+schedule.end_time +"\n\n"
                    }
                }
                tv_Eventtime.text=list
            }

            eventAttendanceCheck(eventDetails)
            // Only the exact string "0" counts as not liked and shows btnHeaderUnlike, whose click
            // sends a like. Any other value, null included, shows btnHeaderLike, whose click sends
            // an unlike.
            if (eventDetails.is_liked == ("0")) {
                btnHeaderUnlike.visibility=View.VISIBLE
                btnHeaderLike.visibility=View.GONE
            }else{
                btnHeaderLike.visibility=View.VISIBLE
                btnHeaderUnlike.visibility=View.GONE
            }
            getActionDone(eventDetails)
        }

    }

    /**
     * Codes follow onClick: 0 is not attending, 1 is attending and 2 is maybe. The chosen button
     * is tinted orange and the other one dark. Any other value leaves both tints unchanged.
     */
    private fun eventAttendanceCheck(eventDetails: Events) {

        if(eventDetails.is_attending==0) {

            btnAttended.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))
            btnMaybe.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))

        }else if(eventDetails.is_attending==1) {

            btnAttended.setColorFilter(curr_activity.resources.getColor(R.color.colorOrange))
            btnMaybe.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))


        }
        else if(eventDetails.is_attending==2) {

            btnMaybe.setColorFilter(curr_activity.resources.getColor(R.color.colorOrange))
            btnAttended.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))

        }



    }

    private fun setlistener() {

        btnAttended.setOnClickListener(this)
        btnMaybe.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        btnHeaderUnlike.setOnClickListener(this)
        btnHeaderLike.setOnClickListener(this)
        btnGetDirections.setOnClickListener(this)
        btn_Options.setOnClickListener(this)
        btn_Optionsinner.setOnClickListener(this)
    }

    private fun getActionDone(eventDetails: Events?) {
        // A new layout manager and adapter are built on every populate, so each re-bind replaces
        // the sponsor list view's adapter.
        val mLayoutManager = LinearLayoutManager(curr_context, LinearLayoutManager.HORIZONTAL, false)
        rv_Sponsors.layoutManager = mLayoutManager

        if (eventDetails != null) {
            // The details are repopulated after every action, so start from an empty list
            arrSponsors.clear()
            // sponsors must be non-null here; a null list throws, caught only when the call comes
            // from the fetch callback.
            arrSponsors.addAll(eventDetails.sponsors!!)

        }

        adapterSponsors = AdapterSponsors(curr_activity, arrSponsors)
        rv_Sponsors.adapter = adapterSponsors
    }


    override fun onClick(v: View) {
        when (v.id) {

            R.id.btnAttended -> {
                if (!this::eventDetails.isInitialized) return

                // Attended toggles. 0 goes to 1 with attendee +1, and 1 goes to 0 with attendee
                // -1. 2 goes to 1 with attendee +1 and maybe -1; for example, 10 attending and 3
                // maybe become 11 and 2. The server reply is not waited for.
                if (eventDetails.is_attending == 0) {
                    eventDetails.is_attending=1
                    eventDetails.attendee=eventDetails.attendee.plus(1)
                    callEventAttend(1.toString())

                } else if(eventDetails.is_attending == 1) {
                    eventDetails.is_attending=0
                    eventDetails.attendee=eventDetails.attendee.minus(1)
                    callEventNotAttend(1.toString())

                }
                else if(eventDetails.is_attending == 2) {
                    eventDetails.is_attending=1
                    eventDetails.attendee=eventDetails.attendee.plus(1)
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee.minus(1)
                    callEventAttend(1.toString())

                }
                // Re-binding refreshes the counts and button tints from the just-edited object.
                populateEventDetails(eventDetails)


            }
            R.id.btnMaybe -> {
                if (!this::eventDetails.isInitialized) return
                // Maybe mirrors Attended. 0 goes to 2 with maybe +1, 1 goes to 2 moving one count
                // from attendee to maybe, and 2 goes back to 0 with maybe -1.
                if (eventDetails.is_attending == 0) {
                    eventDetails.is_attending=2
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee.plus(1)
                    callEventAttend(2.toString())

                } else if(eventDetails.is_attending == 1) {
                    eventDetails.is_attending=2
                    eventDetails.attendee=eventDetails.attendee.minus(1)
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee.plus(1)
                    callEventAttend(2.toString())

                }
                else if(eventDetails.is_attending == 2) {
                    eventDetails.is_attending=0
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee.minus(1)
                    callEventNotAttend(2.toString())

                }
                populateEventDetails(eventDetails)

            }
            R.id.ivBack -> {
                curr_activity.onBackPressed()
            }
            R.id.btnHeaderUnlike -> {
                if(user!=null) {
                    // A tap before the details load does nothing here rather than sending a like
                    // for an unloaded event.
                    if (this::eventDetails.isInitialized) callEventLike(eventDetails)

                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }

            }
            R.id.btnHeaderLike -> {
                if(user!=null) {
                    if (this::eventDetails.isInitialized) callEventDislike(eventDetails)

                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }

            }
            R.id.btn_Options -> {

                if(user!=null) {
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()

                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }


            }
            R.id.btn_Optionsinner -> {

                if(user!=null) {
                    Toast.makeText(curr_context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()

                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }


            }
            R.id.btnGetDirections -> {

                if(user!=null) {
                    // A latitude or longitude of exactly 0.0 is treated as missing, and no intent
                    // is sent.
                    if (this::eventDetails.isInitialized && eventDetails.latitude != 0.0 && eventDetails.longitude != 0.0) {
                        val gmmIntentUri = Uri.parse("google.navigation:q=" + eventDetails.latitude + "," + eventDetails.longitude)
                        if (gmmIntentUri != null) {
                            // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                            // Make the Intent explicit by setting the Google Maps package
                            mapIntent.setPackage("com.google.android.apps.maps")

                            // Attempt to start an activity that can handle the Intent
                            startActivity(mapIntent)
                        }
                    }

                }else{
                    MyAppSession.openLoginActivity(curr_activity)
                }


            }
        }
    }

    private fun callEventAttend(status:String) {

        // The reply's message is read and discarded; the local count and state were already
        // changed in onClick and are not rolled back on failure.
        val call = APIClient.getClientV2().EventAttend(MyAppSession.getLocale(),eventID.toString(),status)
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@EventsDetailsFragment.isAdded && response != null) {
                    try {
                        JSONObject(response).optString("message")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }


        })
    }
    private fun callEventNotAttend(status:String) {

        // status names the state being left: 1 when leaving attending, 2 when leaving maybe.
        val call = APIClient.getClientV2().EventNotAttend(MyAppSession.getLocale(),eventID.toString(),status)
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@EventsDetailsFragment.isAdded && response != null) {
                    try {
                        JSONObject(response).optString("message")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }


        })
    }


    private fun callEventLike(eventDetails: Events) {

        val call = APIClient.getClientV2().EventLike(MyAppSession.getLocale(),eventID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@EventsDetailsFragment.isAdded && response != null) {
                    try {

                        JSONObject(response).optString("message")
                        // likes is held as a string, so it is parsed, incremented and stored back,
                        // turning "12" into "13". A non-numeric or null value throws, is logged,
                        // and leaves the like state unchanged.
                        val count:Int=Integer.parseInt(eventDetails.likes!!)
                        eventDetails.is_liked="1"
                        eventDetails.likes=(count+1).toString()

                        populateEventDetails(eventDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }


        })
    }

    private fun callEventDislike(eventDetails: Events) {

        val call = APIClient.getClientV2().EventUnLike(MyAppSession.getLocale(),eventID.toString())
        APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (this@EventsDetailsFragment.isAdded && response != null) {
                    try {

                        JSONObject(response).optString("message")
                        val count:Int=Integer.parseInt(eventDetails.likes!!)
                        eventDetails.is_liked="0"
                        // Same path as liking but decrements, turning "12" into "11" and marking
                        // is_liked "0" so the unliked button shows again.
                        eventDetails.likes=(count-1).toString()
                        populateEventDetails(eventDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }


        })
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause so the parent's search is hidden only while this detail screen is in
        // the foreground.
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()

    }

}
