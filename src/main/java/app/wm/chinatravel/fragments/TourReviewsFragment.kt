/*
 * Shows a paged list of reviews for one tour, loaded from the review API with pull-to-refresh and
 * with more pages fetched as the list is scrolled. onViewCreated reads the tour id, then sets up
 * the refresh layout, layout manager and adapter, then loads the first page through onRefresh, and
 * only then attaches the scroll listener. setActions must run before onRefresh, because onRefresh
 * notifies the adapter. The refresh path, the load-more listener and the response callback all
 * share page, totalCount, isLoading and arrRatings, and each reply is applied only if no refresh
 * has happened since its request was made.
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

class TourReviewsFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var rootView: View
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    lateinit var manager: LinearLayoutManager
    /**
     * Set true when a request starts and false when its reply is handled or the request could not
     * be sent; while true, scrolling does not start another page.
     */
    internal var isLoading = false
    /**
     * Raised by each refresh; a request remembers the value current when it started, so its reply
     * can tell whether it is out of date.
     */
    private var requestGen = 0
    /**
     * Comes from the "TemplateId" argument and stays 0 if that key is absent; it is sent to the
     * API as a string.
     */
    var shoppingID: Int = 0
    /**
     * Holds the total from the latest reply, so paging stops once arrRatings holds that many. It
     * is reset to 0 on refresh, so load-more does nothing until the first reply arrives.
     */
    private var totalCount = 0

    lateinit var adapterRating: AdapterRatingReviews
    /**
     * The adapter holds this same list, so it is changed in place and then notified; assigning a
     * new list would leave the adapter showing the old one.
     */
    internal var arrRatings = ArrayList<RatingReviews>()

    /**
     * Counts from 1. It is raised before a load-more request and lowered again if that request
     * fails, so the next scroll asks for the same page.
     */
    private var page = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.layout_common_subcatgry_list, container, false)
        curr_activity = activity!!
        curr_context = context!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        argumentExtra()
        setActions()
        // setActions must already have run, because onRefresh notifies adapterRating, which is
        // lateinit.
        onRefresh()
        setLoadMoreListener()
    }

    private fun setLoadMoreListener() {
        rootView.findViewById<RecyclerView>(R.id.rv_common)
            .setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    if (!isLoading) {
                        // For example, with a total of 25 and 20 reviews loaded, page 2 is
                        // requested; once all 25 are loaded, nothing more is requested.
                        if (arrRatings.size < totalCount) {
                            // The qualified name is needed to reach the fragment's page counter
                            // rather than the listener's own page parameter.
                            this@TourReviewsFragment.page++
                            callReviewApi()
                        }
                    }
                }
            })
    }

    private fun argumentExtra() {
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("TemplateId")) {
                shoppingID = bundle.getInt("TemplateId")
            }
        }
    }

    override fun onRefresh() {
        // Raising the generation makes any reply still in flight be ignored, so an older page
        // cannot be appended to the cleared list.
        requestGen += 1
        page = 1
        totalCount = 0
        arrRatings.clear()
        adapterRating.notifyDataSetChanged()
        callReviewApi()
    }

    private fun callReviewApi() {
        isLoading = true
        val gen = requestGen
        val call = APIClient.getClientV2().TourReviewList(
            MyAppSession.locale,
            shoppingID.toString(),
            page
        )

        // When getResponse returns false, the request was not sent and the block below undoes the
        // loading state.
        if (!APIClient.getResponse(
            call,
            curr_activity,
            this@TourReviewsFragment,
            false,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // The response can arrive after the fragment is detached, when getString and
                    // the view are unavailable. A reply to a request made before the latest
                    // refresh is dropped too.
                    if (isAdded && gen == requestGen) {
                        // The list is checked before new items are added: if it is empty, this was
                        // a first-page load shown by the swipe spinner; otherwise it was shown by
                        // the load_more footer.
                        if (arrRatings.size == 0)
                            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh)
                                .isRefreshing = false
                        else
                            rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
                                View.GONE
                        isLoading = false
                        if (response != null) {
                            try {
                                // The reply is expected as {"data":{"data":[...],"total":n}}; a
                                // parse error is printed and the list is left as it was.
                                val jsonObject = JSONObject(response).getJSONObject("data")

                                val arrData = jsonObject.getJSONArray("data")

                                // optInt gives 0 when "total" is missing, which stops any further
                                // paging.
                                totalCount = jsonObject.optInt("total")

                                // The TypeToken keeps the generic element type, so Gson builds
                                // RatingReviews objects rather than maps.
                                val ratings =
                                    object : TypeToken<java.util.ArrayList<RatingReviews>>() {
                                    }.type
                                val arrTemp = Gson().fromJson<java.util.ArrayList<RatingReviews>>(
                                    arrData.toString(),
                                    ratings
                                )

                                if (arrTemp != null) {
                                    arrRatings.addAll(arrTemp)
                                    adapterRating.notifyDataSetChanged()
                                }

                                // The empty message appears only when the list is still empty
                                // after this reply has been applied.
                                if (arrRatings.size > 0)
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                        View.GONE
                                else {
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                        View.VISIBLE
                                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text =
                                        getString(R.string.noreviewsAvailable)
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (page > 1) {
                            page--
                        }
                    }
                }
            })
        ) {
            // The request was not sent, so stop the progress indicators
            isLoading = false
            if (page > 1) page--
            if (arrRatings.size == 0)
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            else
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
        }
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        manager = LinearLayoutManager(curr_context)
        rootView.findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager

        adapterRating = AdapterRatingReviews(curr_context, arrRatings)
        // view is non-null here because onViewCreated runs only after onCreateView has returned
        // rootView.
        view!!.findViewById<RecyclerView>(R.id.rv_common).adapter = adapterRating
    }

    override fun onClick(v: View) {}

}
