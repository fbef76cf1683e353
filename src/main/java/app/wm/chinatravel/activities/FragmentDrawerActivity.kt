/*
 * Shows a paged, searchable list of cities in a RecyclerView, filled from a cached first page or
 * from the getCities endpoint. onCreate reads the "Action" extra, wires the views and adapter,
 * then loads the cache or fetches. Scrolling asks for the next page while fewer cities are held
 * than the server's total. Typing, after a 600 ms pause, and pull-to-refresh both reset paging and
 * refetch. isLoading blocks overlapping page loads, and searchGeneration lets a reply from before
 * the latest reset be dropped.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterActionSections
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.Country
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class FragmentDrawerActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    internal var arrCity: ArrayList<City> = ArrayList()
    lateinit var adapterActionSection: AdapterActionSections
    lateinit var manager: LinearLayoutManager
    /**
     * Set true before each request and cleared on a reply or when getResponse returns false; while
     * true, onLoadMore does nothing.
     */
    internal var isLoading = false
    var timer: Timer? = null
    /**
     * Server-reported count of all matching cities, read from "data"."total". Paging stops once
     * arrCity holds this many, and it is 0 right after a reset, so paging waits for the first
     * reply.
     */
    private var totalCount = 0
    /**
     * One-based page sent to getCities: raised by one per load-more and reset to 1 by searchCity.
     */
    private var page = 1
    /**
     * Each request captures this value and its reply is dropped if it has changed. For example, a
     * request sent at 2 whose reply arrives after a keystroke moved it to 3 adds nothing.
     */
    private var searchGeneration = 0
    /**
     * Trimmed search-box text; callCity clears a single-character value before sending it.
     */
    var terms = ""
    var actionReceived = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_drawer_section_activity)
        curr_activity = this
        curr_context = this
        // getExtra must run before setActions because the adapter is built with actionReceived.
        // setActions must run before loadTemporaryData, which notifies the lateinit adapter.
        getExtra()
        setActions()
        loadTemporaryData()
    }

    private fun getExtra() {
        val intent = intent
        if (intent != null) {
            actionReceived = intent.getStringExtra("Action")
        }
    }

    /**
     * The cached JSON has the same shape as a live reply: the list is under "data"."data" and the
     * full result count is under "data"."total". A network fetch happens only when the cache is
     * empty, unreadable or holds no cities.
     */
    private fun loadTemporaryData() {
        val data = MyAppPreferences.getInstance(curr_context).cities
        if (data != null && data != "") {
            try {
                val jsonObject = JSONObject(data)
                val response = jsonObject.getJSONObject("data")
                val jsonArray = response.getJSONArray("data")
                // optInt gives 0 when "total" is absent, so no further page is ever requested from
                // a cached reply without it.
                totalCount = response.optInt("total")
                val type = object : TypeToken<ArrayList<City>>() {
                }.type
                val tempList: ArrayList<City> = Gson().fromJson(jsonArray!!.toString(), type)
                // Any parse failure in this block lands in the catch, which also fetches from the
                // network.
                if (tempList != null && tempList.size > 0) {
                    arrCity!!.addAll(tempList!!)
                    adapterActionSection!!.notifyDataSetChanged()
                } else {
                    callCity()
                }
                // If the cache held no cities, the empty message shows while the fetch runs; that
                // fetch's reply hides it if cities arrive.
                if (arrCity!!.size > 0) {
                    findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_empty).text = getString(R.string.noCityAvailable)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callCity()
            }
        } else {
            callCity()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume installs a fresh scroll listener in place of the previous one.
        setLoadMoreListener()
    }

    private fun setLoadMoreListener() {
        findViewById<RecyclerView>(R.id.recycler).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(i: Int, i1: Int, recyclerView: RecyclerView) {
                // With totalCount 45 and 20 cities held, page goes from 1 to 2 and the next 20 are
                // fetched.
                if (!(isLoading) && arrCity!!.size < totalCount) {
                    page += 1
                    callCity()
                }
            }
        })
    }

    private fun setActions() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btnChat).setOnClickListener(this)
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_activity)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = manager
        // arrCity is filled and cleared in place and never reassigned, so this adapter and the
        // activity keep working on one list instance.
        adapterActionSection = AdapterActionSections(curr_activity, arrCity, null, actionReceived)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapterActionSection
        findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The trim predicate drops spaces and control characters from both ends.
                terms = s.toString().trim { it <= ' ' }
                // Cancelling the previous timer means only the schedule made after the last
                // keystroke can fire.
                if (timer != null) {
                    timer!!.cancel()
                }
            }

            override fun afterTextChanged(s: Editable) {
                // Debounce typing: search only after 600 ms without further input
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on a background thread, and searchCity touches views, so
                        // it is posted to the UI thread.
                        curr_activity.runOnUiThread { searchCity() }
                    }
                }, 600)
            }
        })
    }

    override fun onClick(view: View) {
        val id = view.id
        when (id) {
            R.id.iv_back -> onBackPressed()
            // The chat button opens notifications for an auto-login user and the login screen
            // otherwise.
            R.id.btnChat -> if (MyAppPreferences.getInstance(curr_activity).isAutoLogin) {
                NotificationActivity.open(curr_activity)
            } else {
                MyAppSession.openLoginActivity(curr_activity)
            }
        }
    }

    /**
     * Clears the list, resets paging and bumps the generation before fetching page 1 with the
     * current terms, so any reply still in flight is ignored.
     */
    fun searchCity() {
        page = 1
        totalCount = 0
        searchGeneration += 1
        arrCity!!.clear()
        adapterActionSection!!.notifyDataSetChanged()
        callCity()
    }

    private fun callCity() {
        // A single character is not sent as a search term
        if (terms!!.length == 1) {
            terms = ""
        }
        // The load-more footer is shown only when items exist; for an empty list, the
        // swipe-refresh indicator is the one cleared on reply.
        if (arrCity!!.size > 0) {
            findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }
        isLoading = true
        val feedActions = MyAppPreferences.getInstance(curr_activity).feedActions
        val followIds = ArrayList<Long>()
        // Followed ids from the feed actions and friend ids are merged into one list; duplicates
        // are kept.
        if (feedActions?.following != null) followIds.addAll(feedActions!!.following as ArrayList<Long>)
        val users = MyAppPreferences.getInstance(curr_activity).friendIds
        if (users != null) {
            followIds.addAll(users)
        }
        // Country id defaults to 1, is taken from the stored user when present, and otherwise from
        // the stored country whose dial code is 966. If several match, the last one wins.
        var country = 1
        val user = MyAppPreferences.getInstance(curr_activity).userDetails
        if (user != null) {
            country = user.countryId
        } else {
            val countries = MyAppPreferences.getInstance(curr_activity).countries
            if (countries != null) {
                countries.filter { it.dialCode == 966 }
                        .forEach { country = it.id }
            }
        }
        // Captured now so the reply can be checked against later searches or refreshes.
        val generation = searchGeneration
        val call = APIClient.getClientV2().getCities(MyAppSession.locale, terms, page, AppUtils.convertToString(country), ArrayList(), feedActions?.tags, followIds)
        // When getResponse returns false no reply is handled, so the loading flag and indicators
        // are reset after the call instead.
        val isInternetOn = APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // A reply to a request made before the latest search or refresh is ignored.
                if (generation != searchGeneration) {
                    findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    return
                }
                // Which indicator to hide depends on whether the list was empty when the request
                // was made.
                if (arrCity!!.size == 0) {
                    findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                } else {
                    findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                }
                isLoading = false
                try {
                    if (response != null) {
                        val jsonObject = JSONObject(response)

                        // Only the first page of the unfiltered list is cached, as the city tab does;
                        // loadTemporaryData shows it and paging goes on from page 2.
                        if (page == 1 && terms == "")
                            MyAppPreferences.getInstance(curr_context).saveCities(response)
                        val response = jsonObject.getJSONObject("data")
                        val jsonArray = response.getJSONArray("data")
                        // The total is replaced on every reply, so a new search sets its own
                        // paging limit.
                        totalCount = response.optInt("total")
                        val type = object : TypeToken<ArrayList<City>>() {
                        }.type
                        val tempList: ArrayList<City> = Gson().fromJson(jsonArray!!.toString(), type)
                        if (tempList != null) {
                            arrCity!!.addAll(tempList!!)
                            adapterActionSection!!.notifyDataSetChanged()
                        }
                        if (arrCity!!.size > 0) {
                            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_empty).text = getString(R.string.noCityAvailable)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        if (!isInternetOn) {
            isLoading = false
            if (arrCity!!.size == 0) {
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
        }

    }

    companion object {
        /**
         * Starts this screen with s as the "Action" extra and a slide-in transition.
         */
        fun open(currActivity: Activity, s: String) {
            val intent = Intent(currActivity, FragmentDrawerActivity::class.java)
            intent.putExtra("Action", s)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onDestroy() {
        // Cancelling here stops a pending debounced search from running on a destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Pull-to-refresh uses the same reset as a search and keeps the current terms.
     */
    override fun onRefresh() {
        searchCity()
    }
}
