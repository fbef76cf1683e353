/*
 * Shows a list of events in a RecyclerView and lets a signed-in user like, unlike, attend or mark
 * "maybe" on each one from its row. Row taps open the event's details: inside SearchActivity,
 * ViewAllDataActivity or EventsActivity they start EventsDetailsActivity, and elsewhere they hand
 * an EventsDetailsFragment to the parent CityContainer. The attendance buttons change the row's
 * Events object in place at once, then call the server and redraw the list once a response
 * arrives. Likes work the other way round: the counts change only after the server answers. In
 * ViewAllDataActivity, binding the last row asks the pagination listener for more data, so
 * loadMore must be called before the first bind there.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.EventsActivity
import app.wm.chinatravel.activities.EventsDetailsActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.EventsDetailsFragment
import app.wm.chinatravel.fragments.EventsFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Events
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import java.util.ArrayList

import org.json.JSONObject

/**
 * The adapter and its holders share the list arrEvents, and the click handlers change its items
 * directly; the row views show those items whenever onBindViewHolder runs again.
 */
class AdapterEvents(var context: Activity, internal var arrEvents: ArrayList<Events>, var events: EventsFragment?) : RecyclerView.Adapter<AdapterEvents.MyViewHolder>() {

    /**
     * This is set only through loadMore(). In ViewAllDataActivity it must be set before the last
     * row binds, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var paginationListener: LoadMoreData
    internal var selected_Position: Int = 0
    /**
     * This is reloaded from preferences each time a holder is created. A null value means no one
     * is signed in, so the like and attendance buttons open the login screen instead.
     */
    var user: User? = null
    /**
     * This is assigned only when the host is not one of the three activities named in init. In
     * those activities the row click starts an activity instead, so this field is never read
     * there.
     */
    internal lateinit var cityContainer: CityContainer

    init {
        // Inside a city screen the adapter is hosted by a fragment whose parent swaps in the details fragment
        if (context !is SearchActivity && context !is ViewAllDataActivity && context !is EventsActivity) {

            // Here the events fragment must not be null and its parent must be a CityContainer, or
            // the adapter throws while it is being built.
            this.cityContainer = events!!.parentFragment as CityContainer
        }
    }

    companion object {
        private val inflater: LayoutInflater? = null
    }

    /**
     * Each holder looks up its views once and wires its click handlers. The handlers use the
     * holder's current adapter position, so they act on whichever event the holder shows at the
     * time of the tap.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal var tv_dates: TextView
        internal var tvName: TextView
        internal var tvAddress: TextView
        internal var tvLikes: TextView
        internal var tvComments: TextView
        internal var tvShares: TextView
        internal var tvTime: TextView
        internal var tvAttending: TextView
        internal var tvMay: TextView
        internal var ivCity: ImageView
        internal var btnLike: ImageView
        internal var btnUnlike: ImageView
        internal var btnAttended: ImageView
        internal var btnMaybe: ImageView

        init {
            tv_dates = view.findViewById<View>(R.id.tv_dates) as TextView
            tvName = view.findViewById<View>(R.id.tvName) as TextView
            tvAddress = view.findViewById<View>(R.id.tvAddress) as TextView
            tvLikes = view.findViewById<View>(R.id.tvLikes) as TextView
            tvComments = view.findViewById<View>(R.id.tvComments) as TextView
            tvShares = view.findViewById<View>(R.id.tvShares) as TextView
            tvTime = view.findViewById<View>(R.id.tvTime) as TextView
            tvAttending = view.findViewById<View>(R.id.tvAttending) as TextView
            tvMay = view.findViewById<View>(R.id.tvMay) as TextView
            ivCity = view.findViewById<View>(R.id.ivCity) as ImageView
            btnLike = view.findViewById<View>(R.id.btnLike) as ImageView
            btnUnlike = view.findViewById<View>(R.id.btnUnlike) as ImageView
            btnAttended = view.findViewById<View>(R.id.btnAttended) as ImageView
            btnMaybe = view.findViewById<View>(R.id.btnMaybe) as ImageView
            user = MyAppPreferences.getInstance(context).userDetails

            // Both paths pass EventID and EventName. The fragment path also adds CatID from the
            // hosting fragment's categryid, which the activity path has no source for.
            view.setOnClickListener {
                if (context is SearchActivity || context is ViewAllDataActivity || context is EventsActivity) {
                    val intent = Intent(context, EventsDetailsActivity::class.java)
                    intent.putExtra("EventID", arrEvents[adapterPosition].id)
                    intent.putExtra("EventName", arrEvents[adapterPosition].name)
                    context.startActivity(intent)
                } else {

                    val frag = EventsDetailsFragment()
                    val bundle = Bundle()
                    bundle.putInt("EventID", arrEvents[adapterPosition].id)
                    bundle.putInt("CatID", events!!.categryid)
                    bundle.putString("EventName", arrEvents[adapterPosition].name)
                    frag.arguments = bundle
                    cityContainer.changeFragment(frag)
                }
            }

            // btnLike is shown for an already liked event, so tapping it removes the like
            btnLike.setOnClickListener {
                if (user != null) {
                    // Both this call and the one for btnUnlike pass the same Events object, so the
                    // callback can change that object's like count after the server answers.
                    callEventsUnLike(arrEvents[position], arrEvents[position].id)
                } else {
                    MyAppSession.openLoginActivity(context)
                }
            }
            btnUnlike.setOnClickListener {
                if (user != null) {
                    callEventLike(arrEvents[position], arrEvents[position].id)
                } else {
                    MyAppSession.openLoginActivity(context)
                }
            }

            // is_attending is 0 for no answer, 1 for attending and 2 for maybe. This button moves
            // 0 to 1, 1 to 0 and 2 to 1, and it keeps attendee and not_sure_attendee in step with
            // those moves.
            btnAttended.setOnClickListener {
                if (user != null) {
                    // The counts change here, before the request. For example, with attendee at 5,
                    // tapping from state 0 makes it 6 and sends attend with action "1".
                    if (arrEvents[adapterPosition].is_attending == 0) {
                        arrEvents[adapterPosition].is_attending = 1
                        arrEvents[adapterPosition].attendee = arrEvents[adapterPosition].attendee + 1
                        callEventAttend("1", arrEvents[adapterPosition].id)

                    } else if (arrEvents[adapterPosition].is_attending == 1) {
                        arrEvents[adapterPosition].is_attending = 0

                        arrEvents[adapterPosition].attendee = arrEvents[adapterPosition].attendee - 1
                        // Removing attendance sends the not-attend call with action "1", so the
                        // server knows which answer is being cleared.
                        callEventNotAttend("1", arrEvents[adapterPosition].id)
                    } else if (arrEvents[adapterPosition].is_attending == 2) {
                        // Switching from maybe to attending moves one person from the maybe count
                        // to the attending count. For example, 5/3 becomes 6/2.
                        arrEvents[adapterPosition].is_attending = 1
                        arrEvents[adapterPosition].attendee = arrEvents[adapterPosition].attendee + 1
                        arrEvents[adapterPosition].not_sure_attendee = arrEvents[adapterPosition].not_sure_attendee - 1
                        callEventAttend("1", arrEvents[adapterPosition].id)
                    }


                } else {

                    MyAppSession.openLoginActivity(context)
                }


            }
            // This mirrors the attend button with 2 as the target state: 0 becomes 2, 1 becomes 2
            // (moving one person from attending to maybe), and 2 becomes 0, which is sent as
            // not-attend with action "2".
            btnMaybe.setOnClickListener {
                if (user != null) {
                    if (arrEvents[adapterPosition].is_attending == 0) {
                        arrEvents[adapterPosition].is_attending = 2
                        arrEvents[adapterPosition].not_sure_attendee = arrEvents[adapterPosition].not_sure_attendee + 1
                        callEventAttend("2", arrEvents[adapterPosition].id)

                    } else if (arrEvents[adapterPosition].is_attending == 1) {
                        arrEvents[adapterPosition].is_attending = 2

                        arrEvents[adapterPosition].attendee = arrEvents[adapterPosition].attendee - 1
                        arrEvents[adapterPosition].not_sure_attendee = arrEvents[adapterPosition].not_sure_attendee + 1
                        callEventAttend("2", arrEvents[adapterPosition].id)
                    } else if (arrEvents[adapterPosition].is_attending == 2) {
                        arrEvents[adapterPosition].is_attending = 0
                        arrEvents[adapterPosition].not_sure_attendee = arrEvents[adapterPosition].not_sure_attendee - 1

                        callEventNotAttend("2", arrEvents[adapterPosition].id)
                    }


                } else {

                    MyAppSession.openLoginActivity(context)
                }
            }
        }
    }

    /**
     * This is the request for an "attend" (action "1") or "maybe" (action "2") answer. The local
     * counts were already changed by the click, so the callback only redraws. If the body is null
     * or is not valid JSON, the list is not redrawn, and the changed values show on the next bind.
     */
    internal fun callEventAttend(action: String, id: Int) {
        val call = APIClient.getClientV2().EventAttend(MyAppSession.locale, id.toString(), action)
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        // The message is read but not used. A successful parse is the only
                        // condition for redrawing.
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * This clears the answer given by action for the event. Like callEventAttend, it only redraws
     * on a parsable response, because the click handler already adjusted the counts.
     */
    internal fun callEventNotAttend(action: String, id: Int) {
        val call = APIClient.getClientV2().EventNotAttend(MyAppSession.locale, id.toString(), action)
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Unlike attendance, the like count changes only after the server answers. likes is held as a
     * String, so it is parsed, incremented and stored back. For example, "12" becomes "13", and
     * is_liked becomes "1".
     */
    internal fun callEventLike(event: Events, id: Int) {
        val call = APIClient.getClientV2().EventLike(MyAppSession.locale, id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        // If likes is null or not numeric, the exception is caught below. Then
                        // neither the flag nor the count changes and nothing is redrawn.
                        var like = event.likes!!.toInt()
                        event.is_liked = "1"
                        like = like + 1
                        event.likes = like.toString()
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * This reverses callEventLike. It sets is_liked to "0" and lowers the parsed count by one (for
     * example, "13" becomes "12") once a response arrives.
     */
    internal fun callEventsUnLike(event: Events, id: Int) {
        val call = APIClient.getClientV2().EventUnLike(MyAppSession.locale, id.toString())
        APIClient.getResponse(call, context, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response)
                        jsonObject.optString("message")
                        var like = event.likes!!.toInt()
                        event.is_liked = "0"
                        like = like - 1
                        event.likes = like.toString()
                        notifyDataSetChanged()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // The row is inflated without attaching it to parent, because RecyclerView attaches item
        // views itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_events, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val events = arrEvents[position]

        // Binding the last row is used as the signal to fetch the next page. This happens only in
        // ViewAllDataActivity, and it happens again each time that row is rebound.
        if (context is ViewAllDataActivity && position == arrEvents.size - 1) {
            paginationListener.loadMore()
        }

        // The cover image path is built for the "Events" folder and cropped to 400 by 768, with
        // default_listing shown as the placeholder.
        AppUtils.loadImageCrop(AppUtils.setImagePath(events.cover_image, "Events"), holder.ivCity, R.drawable.default_listing, 400, 768)
        AppUtils.setText(holder.tvName, events.name)
        // The start time arrives in the server's UTC date-time format and is converted to the
        // month-date format used for event rows.
        AppUtils.setText(holder.tv_dates, AppUtils.convertDateFormat(events.start_datetime, AppUtils.serverUTCDateTimeFormat, AppUtils.eventMonthDateFormat))
        AppUtils.setText(holder.tvName, events.name)
        AppUtils.setText(holder.tvAddress, events.address)
        AppUtils.setText(holder.tvLikes, events.likes)
        AppUtils.setText(holder.tvComments, events.comments)
        AppUtils.setText(holder.tvShares, events.shares)
        AppUtils.setText(holder.tvAttending, events.attendee.toString() + " " + context.getString(R.string.attending))
        AppUtils.setText(holder.tvMay, events.not_sure_attendee.toString() + " " + context.getString(R.string.maybe))

        // Only the exact string "0" counts as not liked. Any other value, including "1", shows
        // btnLike, which removes the like when tapped.
        if (events.is_liked.equals("0", ignoreCase = false)) {
            holder.btnLike.visibility = View.GONE
            holder.btnUnlike.visibility = View.VISIBLE
        } else {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnUnlike.visibility = View.GONE
        }
        // The chosen answer is tinted orange and the other button is dimmed. A value outside 0 to
        // 2 leaves the tints from whatever event the recycled view showed before.
        if (events.is_attending == 0) {

            holder.btnAttended.setColorFilter(ContextCompat.getColor(context, R.color.colorLightDark))
            holder.btnMaybe.setColorFilter(ContextCompat.getColor(context, R.color.colorLightDark))
        } else if (events.is_attending == 1) {
            holder.btnAttended.setColorFilter(ContextCompat.getColor(context, R.color.colorOrange))
            holder.btnMaybe.setColorFilter(ContextCompat.getColor(context, R.color.colorLightDark))
        } else if (events.is_attending == 2) {
            holder.btnMaybe.setColorFilter(ContextCompat.getColor(context, R.color.colorOrange))
            holder.btnAttended.setColorFilter(ContextCompat.getColor(context, R.color.colorLightDark))
        }


    }

    override fun getItemCount(): Int {
        return arrEvents.size
    }

    /**
     * This stores the listener that onBindViewHolder calls when the last row binds in
     * ViewAllDataActivity.
     */
    fun loadMore(listener: LoadMoreData) {
        paginationListener = listener
    }
}
