/*
 * Shows a paged list of ratings and reviews from one of two endpoints, chosen by the templateType
 * argument, with pull-to-refresh and load-more on scroll. onViewCreated reads the arguments and
 * wires the RecyclerView and adapter. It then calls onRefresh to request page 1, and only after
 * that attaches the scroll listener. Both response callbacks append the parsed items to
 * arrRatings, the list given to the adapter, and store the server's total so later pages are
 * requested only while fewer items are held. page, totalCount, isLoading and arrRatings are shared
 * by the refresh path, the scroll listener and the callbacks.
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

class ReviewsFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var rootView: View
    /**
     * Sent as a string id to either review endpoint; it stays 0 unless the arguments carry
     * TemplateId.
     */
    var parkID: Int = 0
    /**
     * One-based page number: onRefresh resets it to 1, and the load-more listener increments it
     * before each further request.
     */
    private var page = 1
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var adapterRating: AdapterRatingReviews
    lateinit var manager: LinearLayoutManager
    /**
     * Checked by the load-more listener before requesting; both response callbacks reset it to
     * false.
     */
    internal var isLoading = false
    /**
     * Passed to the adapter in setActions and afterwards only cleared or appended in place, each
     * time followed by notifyDataSetChanged.
     */
    internal var arrRatings = ArrayList<RatingReviews>()
    /**
     * Item total reported in the response's "total" field. With a total of 25 and 20 items held,
     * one more page is requested; at 25 held, paging stops.
     */
    private var totalCount = 0
    var templateType = 0 //0 = Default Park, 1 = Mall

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_common_subcatgry_list, container, false)
        // Cached because the API helper and the adapter use them later; the !! assertions throw if
        // the fragment has no host at this point.
        curr_activity = activity!!
        curr_context = context!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters. argumentExtra must set templateType and parkID before onRefresh picks
        // an endpoint. setActions must create adapterRating and manager before onRefresh notifies
        // the adapter and setLoadMoreListener hands manager to the listener, or the lateinit
        // access throws.
        argumentExtra()
        setActions()
        onRefresh()
        setLoadMoreListener()
    }

    private fun setLoadMoreListener() {
        rootView.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView) {
                // A zero totalCount, after onRefresh or when the response lacks "total", blocks
                // any further page until a response sets it.
                if (!isLoading && arrRatings.size < totalCount) {
                    page++
                    if (templateType == 1) {
                        callMallApi()
                    } else {
                        callReviewApi()
                    }
                }
            }

        })
    }

    private fun argumentExtra() {
        if (arguments != null) {
            // Without TemplateId, parkID and templateType keep their defaults of 0, which selects
            // the review endpoint. The first page is requested by onRefresh.
            if (arguments!!.containsKey("TemplateId")) {
                parkID = arguments!!.getInt("TemplateId")
                templateType = arguments!!.getInt("templateType",0)
            }
        }
    }

    /**
     * Also the SwipeRefreshLayout callback. The list is emptied and the adapter notified before
     * the request, so the callbacks can use an empty list to tell a first-page load from a
     * load-more.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrRatings.clear()
        adapterRating.notifyDataSetChanged()
        if (templateType == 1) {
            callMallApi()
        } else {
            callReviewApi()
        }
    }

    private fun callReviewApi() {
        val call = APIClient.getClientV2().ReviewList(MyAppSession.locale,parkID.toString(),page)
        // When getResponse returns false, the block after the callback object hides the refresh
        // spinner or the load-more row straight away, since no response will arrive to do it.
        if (!APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // Skips all view work once the fragment is no longer attached, because the views
                // and getString would no longer be usable.
                if (isAdded) {
                    // An empty list means this was the first page, pulled by refresh, so the
                    // spinner is stopped; otherwise the load-more footer is hidden.
                    if (arrRatings.size == 0) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    } else {
                        rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    }
                    isLoading = false
    
                    response?.let {
                        try {
                            val jsonObj = JSONObject(it)
                            // Expects a shape of {"data": {"data": [...], "total": n}}. A missing
                            // object or array throws, and the catch below only logs it, leaving
                            // the list and empty state unchanged.
                            val jsonobject_data = jsonObj.getJSONObject("data")
                            val jsonArray = jsonobject_data.getJSONArray("data")
                            // optInt yields 0 when "total" is absent, which stops further paging.
                            totalCount = jsonobject_data.optInt("total")
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds RatingReviews objects rather than maps.
                            val type = object : TypeToken<ArrayList<RatingReviews>>() {
    
                            }.type
                            val arrList = Gson().fromJson<ArrayList<RatingReviews>>(jsonArray.toString(), type)
                            if (null != arrList) {
                                arrRatings.addAll(arrList)
                                adapterRating.notifyDataSetChanged()
                            }
                            // The empty message appears only when no page so far has produced any
                            // item.
                            if (arrRatings.size > 0)
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                            else {
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noreviewsAvailable)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
    
                        }
    
                    }
                    
                }
            }
        })){
            if (arrRatings.size == 0) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
        }
    }

    private fun callMallApi() {
        // Same flow as callReviewApi; only the endpoint differs, so a change to parsing or
        // indicator handling has to be made in both.
        val call = APIClient.getClientV2().mallReviewList(MyAppSession.locale,parkID.toString(),page)
        if (!APIClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (isAdded) {
                    if (arrRatings.size == 0) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    } else {
                        rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    }
                    isLoading = false
                    
                    response?.let {
                        try {
                            val jsonObj = JSONObject(it)
                            val jsonobject_data = jsonObj.getJSONObject("data")
                            val jsonArray = jsonobject_data.getJSONArray("data")
                            totalCount = jsonobject_data.optInt("total")
                            val type = object : TypeToken<ArrayList<RatingReviews>>() {
                                
                            }.type
                            val arrList = Gson().fromJson<ArrayList<RatingReviews>>(jsonArray.toString(), type)
                            if (null != arrList) {
                                arrRatings.addAll(arrList)
                                adapterRating.notifyDataSetChanged()
                            }
                            if (arrRatings.size > 0)
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                            else {
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noreviewsAvailable)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            
                        }
                        
                    }
                    
                }
            }
        })){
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
        // The adapter gets arrRatings itself, which is why the callbacks can addAll to it and just
        // call notifyDataSetChanged.
        adapterRating = AdapterRatingReviews(curr_context, arrRatings)
        rootView.findViewById<RecyclerView>(R.id.rv_common).adapter = adapterRating
    }


    override fun onClick(v: View?) {}
}
