/*
 * Shows a paged, pull-to-refresh list of restaurant reviews for one id read from the fragment
 * arguments. onViewCreated reads the id, wires the swipe layout, layout manager and adapter, then
 * calls onRefresh, which resets paging and fetches page 1. The scroll listener fetches further
 * pages while fewer items are held than the server's total. Each reply is parsed from JSON into
 * RatingReviews and appended to arrRatings, the list the adapter was built on. The fields
 * isLoading, page, totalCount and requestGen are shared by the refresh, load-more and reply paths.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterRatingReviews
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.RatingReviews
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class RestaurantReviewsFragment : Fragment(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {

    lateinit var rootView: View
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    internal var isLoading = false
    lateinit var manager: LinearLayoutManager
    lateinit var adapterRating: AdapterRatingReviews
    /**
     * Stays 0 when the arguments lack "TemplateId"; it is sent to the API as a string.
     */
    var parkID: Int = 0

    /**
     * Taken from the "total" of the last accepted reply; while it is 0, onLoadMore never fetches.
     */
    private var totalCount = 0;
    /**
     * The adapter holds this same list instance, so it is only cleared and appended to, never
     * reassigned.
     */
    internal var arrRatings = ArrayList<RatingReviews>()

    private var page: Int = 1

    /**
     * Each request captures this value, and its reply is applied only if the value is unchanged,
     * so replies from before a refresh are ignored.
     */
    private var requestGen = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.layout_common_subcatgry_list, container, false)
        curr_activity = activity!!
        curr_context = context!!
        return rootView
    }

    override fun onClick(v: View) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        argumentExtra()
        setActions()
        // setActions must run first, because onRefresh notifies adapterRating, which is lateinit
        // until setActions assigns it.
        onRefresh()

        // Registered after setActions because the listener needs the assigned manager.
        setLoadMoreListener()

    }

    private fun setLoadMoreListener() {
        rootView.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object :
            EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(
                pages: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                // For example, with totalCount 45, 20 items held and no request in flight, page
                // goes to 2 and one request is sent. isLoading stops overlapping requests, and
                // fetching stops once arrRatings reaches totalCount.
                if (!isLoading && arrRatings.size < totalCount) {
                    page += 1;
                    callReviewApi();
                }
            }
        })

    }

    private fun argumentExtra() {

        if (arguments != null) {
            val bundle = arguments
            if (bundle!!.containsKey("TemplateId")) {
                parkID = bundle.getInt("TemplateId")
            }
        }
    }

    override fun onRefresh() {
        page = 1
        // Bumped before the new request captures it, so a reply for an older page that arrives
        // late cannot append stale items after the clear.
        requestGen += 1
        totalCount = 0
        arrRatings.clear()
        // The adapter must be told of the clear so it no longer shows positions that no longer
        // exist.
        adapterRating.notifyDataSetChanged()
        callReviewApi()
    }

    private fun callReviewApi() {

        // Set before the call so scroll callbacks fired while the request is in flight are
        // ignored.
        isLoading = true
        val gen = requestGen
        val apiService = APIClient.getClientV2().RestaurantReviewList(
            MyAppSession.locale, "" + parkID, page
        )

        if (!APIClient.getResponse(
                apiService, curr_activity, this@RestaurantReviewsFragment, false,
                object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // The reply can arrive after the fragment is detached, when getString and
                        // the view lookups would fail, so it is dropped then. A reply to a request
                        // made before the latest refresh is dropped too.
                        if (isAdded && gen == requestGen) {
                            // An empty list means this reply answers page 1, so the swipe
                            // indicator is stopped; otherwise the load-more footer is hidden. This
                            // runs before parsing, so a malformed reply still clears the
                            // indicator.
                            if (arrRatings.size == 0) {
                                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                                    false
                            } else {
                                rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
                                    View.GONE
                            }
                            isLoading = false;
                            if (response != null) {
                                try {
                                    val jsonObject = JSONObject(response)
                                    val jsonArrayD = jsonObject.getJSONObject("data")
                                    val jsonArray = jsonArrayD.getJSONArray("data")
                                    // optInt gives 0 when "total" is absent, which also stops
                                    // further page loads.
                                    totalCount = jsonArrayD.optInt(("total"))

                                    val typeToken =
                                        object : TypeToken<ArrayList<RatingReviews>>() {

                                        }.type
                                    // Gson can yield null, for example for a JSON null; the list
                                    // is then left as it was.
                                    val list: ArrayList<RatingReviews>? =
                                        Gson().fromJson(jsonArray.toString(), typeToken)

                                    if (list != null) {
                                        arrRatings.addAll(list)
                                        adapterRating.notifyDataSetChanged()
                                    }

                                    // The empty message appears only when no reviews are held at
                                    // all after a reply, not when one page comes back empty after
                                    // earlier pages.
                                    if (arrRatings.size > 0) {
                                        view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                            View.GONE
                                    } else {
                                        view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                            View.VISIBLE
                                        view!!.findViewById<CircularBookTextView>(R.id.tv_empty).setText(
                                            getString(
                                                R.string.noDataAvailable
                                            )
                                        )

                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }
                })
        ) {
            // The request was not made: stop the refresh / load-more indicators
            isLoading = false
            // Same indicator choice as in the reply path: an empty list means the swipe refresh
            // started this request.
            if (arrRatings.size == 0) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
        }

    }

    private fun setActions() {

        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)



        manager = LinearLayoutManager(curr_context)

        rootView.findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
        adapterRating = AdapterRatingReviews(curr_context, arrRatings)
        view!!.findViewById<RecyclerView>(R.id.rv_common).adapter = adapterRating
    }

}
