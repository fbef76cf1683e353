/*
 * Searches places and lists the results under a search box, with pull-to-refresh. onCreate wires
 * the listeners and loads once with empty terms. Each edit stores trimmed terms and restarts a 600
 * ms timer. When the timer fires, the UI thread cancels any in-flight call, clears the list, and
 * fetches again unless the terms are one character long. getPlaces parses eleven category arrays
 * from the response, tags each item with an image base path and its category, merges them, sorts
 * by name, and updates the adapter and the empty-state view.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterPlaces
import app.wm.chinatravel.modal.Places
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_places.*

import org.json.JSONObject

import retrofit2.Call

class PlacesActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private val currActivity = this
    internal lateinit var adapter: AdapterPlaces
    /**
     * The adapter holds this same list, so it sees each clear or addAll once notifyDataSetChanged
     * is called.
     */
    internal val placeList = ArrayList<Places>()
    /**
     * The latest request, kept so that a newer search can cancel it.
     */
    internal var call: Call<String>? = null
    /**
     * Read by the timer task when it fires, so the search uses the text from the last edit.
     */
    internal var terms = ""
    internal var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_places)
        setActions()
        onRefresh()
    }

    private fun setActions() {
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        // open() passes the same requestCode as this extra, so the code 125 gives this screen the
        // check-in title.
        if (intent.getIntExtra("requestCode", 0) == 125)
            tvTitle.text = getString(R.string.checkin)
        else
            tvTitle.text = getString(R.string.title_travelling)
        recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterPlaces(currActivity, placeList)
        recycler.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Debounce typing: search only after input pauses
                val t = Timer()
                // Stored so that the next onTextChanged can cancel it. That call runs before
                // afterTextChanged for the same edit. Typing "ab" quickly schedules T1 for 'a',
                // cancels T1 on 'b', then schedules T2, so only T2 fires.
                timer = t
                t.schedule(object : TimerTask() {
                    override fun run() {
                        // This timer has only this task, so its thread ends once the task runs.
                        t.cancel()
                        // TimerTask runs on the timer's own thread, and views and the adapter must
                        // be changed on the UI thread.
                        runOnUiThread {
                            call?.cancel()
                            placeList.clear()
                            adapter.notifyDataSetChanged()
                            // A single-character search leaves the list empty without a request,
                            // while empty terms still fetch.
                            if (terms.length != 1)
                                getPlaces()
                        }
                    }
                }, 600)

            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Strips leading and trailing spaces and control characters, so "  Beijing "
                // becomes "Beijing".
                terms = charSequence.toString().trim({ it <= ' ' })
                if (timer != null)
                    timer!!.cancel()
            }
        })
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.tvCancel -> onBackPressed()
        }
    }

    internal fun getPlaces() {
        // The spinner is cleared in onResponse, or at the end of this method when getResponse
        // returns false.
        refresh.isRefreshing = true
        call = APIClient.clientV2.getPlaces(MyAppSession.locale, terms)
        val flag = APIClient.getResponse(call!!, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                refresh.isRefreshing = false
                // A null response leaves the list as it is. Any exception while parsing is printed
                // and the whole response is dropped.
                if (response != null) try {
                    val responseObj = JSONObject(response.toString())
                    val dataObj = responseObj.optJSONObject("data")
                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                    // Places objects for every one of the eleven lists.
                    val listType = object : TypeToken<ArrayList<Places>>() {}.type
                    // A key missing from "data" gives optString an empty string, for which Gson
                    // returns null. The loop over that list then throws, and the catch discards
                    // everything. A missing "data" object throws at its first optString.
                    val places = Gson().fromJson<ArrayList<Places>>(dataObj.optString("countries"), listType)
                    val cities = Gson().fromJson<ArrayList<Places>>(dataObj.optString("cities"), listType)
                    val events = Gson().fromJson<ArrayList<Places>>(dataObj.optString("events"), listType)
                    val hotels = Gson().fromJson<ArrayList<Places>>(dataObj.optString("hotels"), listType)
                    val mosques = Gson().fromJson<ArrayList<Places>>(dataObj.optString("mosques"), listType)
                    val restaurants = Gson().fromJson<ArrayList<Places>>(dataObj.optString("restaurants"), listType)
                    val theme_parks = Gson().fromJson<ArrayList<Places>>(dataObj.optString("theme_parks"), listType)
                    val shopping_malls = Gson().fromJson<ArrayList<Places>>(dataObj.optString("shopping_malls"), listType)
                    val entertainment_hubs = Gson().fromJson<ArrayList<Places>>(dataObj.optString("entertainment_hubs"), listType)
                    val tourist_places = Gson().fromJson<ArrayList<Places>>(dataObj.optString("tourist_places"), listType)
                    val business_centers = Gson().fromJson<ArrayList<Places>>(dataObj.optString("business_centers"), listType)


                    // Each item gets its category's image URL prefix and type name here, because
                    // the categories are no longer told apart once they are merged.
                    for (p in places) {
                        p.imagePath = "http://cdn.example/uploads/countries_images/"
                        p.attributeType = "countries"
                    }

                    for (p in cities) {
                        p.imagePath = "http://cdn.example/uploads/cities_images/"
                        p.attributeType = "cities"
                    }
                    for (p in events) {
                        p.imagePath = "http://cdn.example/uploads/template_event_image/"
                        p.attributeType = "events"
                    }
                    for (p in hotels) {
                        p.imagePath = "http://cdn.example/uploads/template_hotels/"
                        p.attributeType = "hotels"
                    }
                    for (p in mosques) {
                        p.imagePath = "http://cdn.example/uploads/template_mosque_images/"
                        p.attributeType = "mosques"
                    }
                    for (p in restaurants) {
                        p.imagePath = "http://cdn.example/uploads/template_restaurant_images/"
                        p.attributeType = "restaurants"
                    }
                    for (p in theme_parks) {
                        p.imagePath = "http://cdn.example/uploads/template_theme_park_images/"
                        p.attributeType = "theme_parks"
                    }
                    for (p in shopping_malls) {
                        p.imagePath = "http://cdn.example/uploads/template_malls/"
                        p.attributeType = "shopping_malls"
                    }
                    for (p in entertainment_hubs) {
                        // The last four categories all share the malls image path.
                        p.imagePath = "http://cdn.example/uploads/template_malls/"
                        p.attributeType = "entertainment_hubs"
                    }
                    for (p in tourist_places) {
                        p.imagePath = "http://cdn.example/uploads/template_malls/"
                        p.attributeType = "tourist_places"
                    }
                    for (p in business_centers) {
                        p.imagePath = "http://cdn.example/uploads/template_malls/"
                        p.attributeType = "business_centers"
                    }

                    placeList.apply {
                        // Cleared again so the list holds only this response, even if items were
                        // added since the request went out.
                        clear()
                        addAll(places)
                        addAll(cities)
                        addAll(events)
                        addAll(hotels)
                        addAll(mosques)
                        addAll(restaurants)
                        addAll(theme_parks)
                        addAll(shopping_malls)
                        addAll(entertainment_hubs)
                        addAll(tourist_places)
                        addAll(business_centers)

                        // Merges all categories into one alphabetical list; a list of zero or one
                        // item needs no sort.
                        if(size>1){
                            sortBy { it.name }
                        }

                        adapter.notifyDataSetChanged()
                        // Shows the "no places" message when the merged list is empty.
                        checkSize()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        if (!flag) refresh.isRefreshing = false
    }

    fun checkSize() {
        if (placeList.size > 0) {
            ll_empty.visibility = View.GONE
        } else {
            // Reached on zero results; any size above zero hides the message.
            ll_empty.visibility = View.VISIBLE
            tv_empty.text = getString(R.string.no_places)
        }
    }

    /**
     * Called from onCreate and from a swipe. It clears and refetches with the current terms and
     * does not cancel an earlier call.
     */
    override fun onRefresh() {
        placeList.clear()
        adapter.notifyDataSetChanged()
        getPlaces()
    }

    override fun onDestroy() {
        // Stops a pending debounce task so that it cannot touch views after the activity is
        // destroyed.
        timer?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * requestCode serves both as the result code and as the extra that picks the title; the
         * screen enters with a slide-in from the right.
         */
        fun open(currActivity: Activity, requestCode: Int) {
            val intent = Intent(currActivity, PlacesActivity::class.java)
            intent.putExtra("requestCode", requestCode)
            currActivity.startActivityForResult(intent, requestCode)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
}
