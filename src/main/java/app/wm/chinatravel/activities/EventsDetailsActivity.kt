/*
 * Shows one event fetched from the server and lets the user mark attendance, like or unlike it,
 * open navigation to it, or open options. onCreate reads the event and category ids from the
 * launching intent, requests the details and wires the click listeners. The reply is parsed with
 * Gson into eventDetails, and populateEventDetails draws every view from that object. Clicks
 * change eventDetails in place, send a request, and redraw through populateEventDetails. Until the
 * details have arrived, only the back and options buttons respond.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterSponsors
import app.wm.chinatravel.modal.Events
import app.wm.chinatravel.modal.Sponsors
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_eventdetails.*

import org.json.JSONObject

import retrofit2.Call

class EventsDetailsActivity : LocalizeActivity(),View.OnClickListener {

    var curr_activity: Activity = this
    var context: Context = this
    /**
     * Stays 0 when the intent carries no "EventID"; it is sent as a string in every request this
     * screen makes.
     */
    private var eventID:Int=0
    /**
     * 0 means no category, which callEventDetails turns into an empty string.
     */
    var CatID:Int=0


    lateinit var rootView: View
    var user: User? = null
    /**
     * Assigned only by the details reply; onClick checks isInitialized before any handler reads
     * it.
     */
    lateinit var eventDetails:Events

    lateinit var eventName:String
    lateinit var adapterSponsors: AdapterSponsors
    /**
     * Shared with the sponsors adapter; getActionDone refills it on every redraw.
     */
    internal var arrSponsors = ArrayList<Sponsors>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_eventdetails)
        user = MyAppPreferences.getInstance(context).userDetails
        // intentData must run first because callEventDetails builds its request from eventID and
        // CatID.
        intentData()
        callEventDetails()
        setlistener()
    }

    private fun intentData() {
        if (intent != null) {
            eventID=intent.getIntExtra("EventID",0)
        }
        CatID= intent.getIntExtra("CatID",0)

        eventName=intent.getStringExtra("EventName")

        tvTittle.text = eventName

    }

    private fun callEventDetails() {

        // For example, CatID 5 is sent as "5", and CatID 0 is sent as "".
        val CatIDs: String = if (CatID != 0) {
            (CatID).toString()
        } else {
            ""
        }

        val call: Call<String> = APIClient.getClientV2().EventDetails(MyAppSession.getLocale(),eventID.toString(), CatIDs)

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        // The reply must hold a "data" object, or getJSONObject throws. The catch
                        // below then leaves eventDetails unset and the screen shows only the
                        // title.
                        val data = jsonObject.getJSONObject("data")



                        val gson = Gson()
                        eventDetails= gson.fromJson<Events>(data.toString(), Events::class.java)

                        populateEventDetails(eventDetails)


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    private fun populateEventDetails(eventDetails: Events?) {

        if (eventDetails!=null){

            AppUtils.setText(tvCategory,eventDetails.name)
            AppUtils.setText(tvCatgryname,eventDetails.category_name)
            AppUtils.setText(tv_Address,eventDetails.address)
            // The localized fees label comes first, then a space, then the fee value.
            AppUtils.setText(tvFees,curr_activity.getString(R.string.fees).toString()+" "+eventDetails.fee)
            AppUtils.setText(tvdescription,eventDetails.description)
            AppUtils.setText(tv_noofLikes,eventDetails.likes+" "+curr_activity.getString(R.string.likes).toString())
            // The start time is converted by AppUtils from the server's UTC format into the month
            // and date format used for events.
            AppUtils.setText(tv_dates,
                AppUtils.convertDateFormat(eventDetails.start_datetime,AppUtils.serverUTCDateTimeFormat,AppUtils.eventMonthDateFormat))
            AppUtils.setText(tvAttending,eventDetails.attendee.toString()+" "+getString(R.string.attending).toString())
            AppUtils.setText(tvMay,eventDetails.not_sure_attendee.toString()+" "+getString(R.string.maybe).toString())

            AppUtils.setText(tvComments,eventDetails.comments)
            AppUtils.setText(tvShares,eventDetails.shares)

            // The image path is built with the "Events" folder. It is loaded cropped at the sizes
            // passed, with the placeholder shown until it loads.
            AppUtils.loadImageCrop(AppUtils.setImagePath(eventDetails.cover_image,"Events"),ivCity,R.drawable.dlilchina_placeholder,180,512)

            // The schedule text is rebuilt only when the list has entries, so an empty or null
            // list leaves tv_Eventtime as it was.
            if(eventDetails.schedules!=null && eventDetails.schedules!!.size>0){

                var schedulestring:String=""

                for(x in 0 until eventDetails.schedules!!.size){

                    val schedule = eventDetails.schedules!![x]
                    println(schedule)
                    if(schedule!=null){
                        // Each entry adds "date start -end" and a blank line, and null entries are
                        // skipped. Two schedules therefore give two lines separated by a blank
                        // line, plus a trailing blank line.
                        schedulestring=schedulestring  + schedule.date +" "+schedule.start_time+" -"+ schedule.end_time+"\n\n"
                    }

                }

                tv_Eventtime.text=schedulestring

            }

            // Runs on every redraw, so button colors follow the latest is_attending after each
            // click.
            eventAttendanceCheck(eventDetails)

            // The comparison is false for a null is_liked, so only "0" shows the unlike button.
            // Tapping that button likes the event; any other value shows the like button, which
            // unlikes it.
            if(eventDetails?.is_liked.equals("0")){
                btnHeaderUnlike.visibility= View.VISIBLE
                btnHeaderLike.visibility= View.GONE
            }else{
                btnHeaderLike.visibility= View.VISIBLE
                btnHeaderUnlike.visibility= View.GONE
            }

            getActionDone(eventDetails)

        }

    }

    private fun eventAttendanceCheck(eventDetails: Events) {

        // is_attending 1 highlights the attend button and 2 highlights maybe, while 0 greys both.
        // Any other value leaves the colors unchanged.
        if (eventDetails.is_attending==0){
            btnAttended.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))
            btnMaybe.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))
        }
        else if (eventDetails.is_attending==1){
            btnAttended.setColorFilter(curr_activity.resources.getColor(R.color.colorOrange))
            btnMaybe.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))
        }
        else if (eventDetails.is_attending==2){
            btnMaybe.setColorFilter(curr_activity.resources.getColor(R.color.colorOrange))
            btnAttended.setColorFilter(curr_activity.resources.getColor(R.color.colorLightDark))
        }

    }

    /**
     * All eight views route to onClick, which dispatches by view id.
     */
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

        // A new layout manager and adapter are attached on every redraw rather than updating the
        // existing adapter.
        val mLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rv_Sponsors.setLayoutManager(mLayoutManager)

        if (eventDetails != null) {
            // The details are shown again after every action, so the list is rebuilt instead of appended to
            arrSponsors.clear()
            arrSponsors.addAll(eventDetails.sponsors!!)
        }

        adapterSponsors = AdapterSponsors(curr_activity, arrSponsors)
        rv_Sponsors.setAdapter(adapterSponsors)

    }

    override fun onClick(v: View) {

        // Back and options work before the details load; every other button needs eventDetails and
        // is ignored until then.
        if (!::eventDetails.isInitialized && v.id != R.id.ivBack && v.id != R.id.btn_Options && v.id != R.id.btn_Optionsinner) return

        when (v.id) {

            R.id.ivBack -> onBackPressed()

            // Logged-in users get a coming-soon toast, and everyone else is sent to login.
            R.id.btn_Options, R.id.btn_Optionsinner -> if (user != null) {
                Toast.makeText(context, getString(R.string.comingSoon), Toast.LENGTH_LONG).show()
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }


            // Attend toggles between attending and not attending, and moves a maybe to attending.
            // For example, state 2 with 10 attending and 4 maybe becomes state 1 with 11 and 3,
            // then sends action "1".
            R.id.btnAttended -> {

                if (eventDetails.is_attending==0){
                    eventDetails.is_attending=1
                    eventDetails.attendee=eventDetails.attendee+1

                    // The counters are already changed here and the redraw below does not wait for
                    // the reply.
                    callEventAttend(1.toString())

                }
                else if (eventDetails.is_attending==1){
                    eventDetails.is_attending=0
                    eventDetails.attendee=eventDetails.attendee-1

                    // The action passed names the status being dropped, here attending.
                    callEventNotAttend(1.toString())
                }
                else if (eventDetails.is_attending==2){
                    eventDetails.is_attending=1
                    eventDetails.attendee=eventDetails.attendee+1
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee-1

                    callEventAttend(1.toString())

                }

                populateEventDetails(eventDetails)
            }

            // Maybe toggles between maybe and not attending, and moves an attendee to maybe. For
            // example, state 1 with 10 attending and 4 maybe becomes state 2 with 9 and 5, then
            // sends action "2".
            R.id.btnMaybe -> {

                if (eventDetails.is_attending==0){
                    eventDetails.is_attending=2
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee+1

                    callEventAttend(2.toString())
                }
                else if (eventDetails.is_attending==1){
                    eventDetails.is_attending=2
                    eventDetails.attendee=eventDetails.attendee-1
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee+1

                    callEventAttend(2.toString())
                }
                else if (eventDetails.is_attending==2){
                    eventDetails.is_attending=0
                    eventDetails.not_sure_attendee=eventDetails.not_sure_attendee-1
                    // The action passed names the status being dropped, here maybe.
                    callEventNotAttend(2.toString())
                }
                populateEventDetails(eventDetails)
            }


            // The like count and button swap change only after the server replies, inside
            // callEventLike.
            R.id.btnHeaderUnlike -> if (user != null) {
                callEventLike(eventDetails)
            } else {

                MyAppSession.openLoginActivity(curr_activity)
            }


            R.id.btnHeaderLike -> if (user != null) {
                callEventDislike(eventDetails)
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }


            R.id.btnGetDirections -> if (user != null) {

                // A latitude or longitude of exactly 0.0 is taken as missing, and the tap does
                // nothing.
                if(eventDetails.latitude!=0.0 && eventDetails.longitude!=0.0){

                    // For example, latitude 31.23 and longitude 121.47 give
                    // "google.navigation:q=31.23,121.47", which is sent only to the Google Maps
                    // package.
                    val gmmIntentUri = Uri.parse("google.navigation:q=" +eventDetails?.latitude+","+eventDetails?.longitude)
                    if (gmmIntentUri != null) {
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    }

                }

            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }

        }
    }

    /**
     * onClick has already changed the local attendance state before this runs, and the reply is
     * parsed without changing it.
     */
    private fun callEventAttend(action:String) {

        val call: Call<String> = APIClient.getClientV2().EventAttend(MyAppSession.getLocale(),eventID.toString(),action)

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val status = jsonObject.optString("message")

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    /**
     * Same as callEventAttend but for the remove endpoint; the reply does not change local state.
     */
    private fun callEventNotAttend(action:String) {

        val call: Call<String> = APIClient.getClientV2().EventNotAttend(MyAppSession.getLocale(),eventID.toString(),action)

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        val status = jsonObject.optString("message")

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    /**
     * Receives the same eventDetails object that onClick holds, so the update below changes the
     * screen's state directly.
     */
    private fun callEventLike(eventDetails: Events) {

        val call: Call<String> = APIClient.getClientV2().EventLike(MyAppSession.getLocale(),eventID.toString())

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val jsonObject = JSONObject(s)
                        val message = jsonObject.optString("message")
                        // likes is stored as a string and parsed here. A non-numeric or null value
                        // throws into the catch, leaving is_liked and the count unchanged. For
                        // example, "12" becomes "13".
                        val likes = eventDetails.likes!!.toInt()
                        eventDetails.is_liked = "1"
                        eventDetails.likes = (likes + 1).toString()

                        populateEventDetails(eventDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    /**
     * Mirrors callEventLike: after a reply, is_liked becomes "0" and the count drops by one, so
     * "12" becomes "11".
     */
    private fun callEventDislike(eventDetails: Events) {

        val call: Call<String> = APIClient.getClientV2().EventUnLike(MyAppSession.getLocale(),eventID.toString())

        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        val jsonObject = JSONObject(s)
                        val message = jsonObject.optString("message")
                        val likes = eventDetails.likes!!.toInt()
                        eventDetails.is_liked = "0"
                        eventDetails.likes = (likes - 1).toString()

                        populateEventDetails(eventDetails)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }
}
