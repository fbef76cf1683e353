/*
 * Shows a restaurant's images and videos in a four-column grid, fetched page by page from the
 * server. onViewCreated reads the template id, wires the refresh layout, grid manager and adapter,
 * starts the first load through onRefresh, then attaches the endless-scroll listener. Every load
 * goes through callGalleryApi, which numbers its request so only the newest reply is applied.
 * Replies append to arrGallery, which the adapter also holds, and set totalCount, which decides
 * whether scrolling asks for another page. isLoading keeps scroll-triggered loads from
 * overlapping.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterMedia
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.Gallery
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import retrofit2.Call

class RestaurantMediaFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var rootView: View
    lateinit var curr_context: Context
    lateinit var curr_activity: Activity
    /**
     * Stays 0 when the arguments lack "TemplateId", and is then sent to the server as "0".
     */
    var shoppingID = 0
    lateinit var adapterMedia: AdapterMedia
    /**
     * The adapter is built on this same list instance, so it is cleared and appended in place and
     * never reassigned.
     */
    internal var arrGallery: ArrayList<Gallery> = ArrayList()
    /**
     * Set when a request starts and cleared when its reply arrives or the call is not sent.
     */
    internal var isLoading = false
    lateinit var manager: GridLayoutManager
    /**
     * One-based page number, reset by onRefresh and raised before each load-more request.
     */
    private var page = 1
    /**
     * Stays 0 until a reply gives "total", so the scroll listener asks for nothing more before the
     * first page arrives.
     */
    private var totalCount = 0
    /**
     * Example: page 2 is loading as request 2 when the user refreshes, so request 3 starts; when
     * the reply to request 2 arrives it fails the match and is dropped.
     */
    private var loadRequestId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_common_subcatgry_list, container, false)
        curr_activity = activity!!
        curr_context = context!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: setActions creates adapterMedia and manager, which onRefresh and
        // setLoadMoreListener use.
        argumentExtra()
        setActions()
        onRefresh()
        setLoadMoreListener()
    }

    override fun onClick(v: View) {}

    override fun onRefresh() {
        // Clears everything so the first page rebuilds the list and the spinner, not the footer,
        // is the active indicator.
        page = 1
        totalCount = 0
        arrGallery.clear()
        adapterMedia.notifyDataSetChanged()
        callGalleryApi()
    }

    private fun callGalleryApi() {
        isLoading = true
        // Captured per call so the callback can tell whether a newer request has replaced it.
        val requestId = ++loadRequestId
        val call: Call<String> = APIClient.getClientV2().RestaurantMediaList(
                MyAppSession.getLocale(), shoppingID.toString(), page
        )
        // getResponse returns false when the call is not sent; the else branch then undoes the
        // loading state.
        if (!APIClient.getResponse(call, curr_activity, this@RestaurantMediaFragment, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // The reply can arrive after the fragment is detached, when the view and
                        // getString are no longer usable. A reply to an earlier request than the
                        // latest one is ignored.
                        if (isAdded && requestId == loadRequestId) {
                            // An empty list means a first-page load, shown by the pull-to-refresh
                            // spinner; otherwise the load-more footer was shown.
                            if (arrGallery.size == 0) {
                                val swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.refresh)
                                swipeRefreshLayout.isRefreshing = false
                            } else {
                                rootView.findViewById<View>(R.id.load_more).visibility = View.GONE
                            }
                            isLoading = false
                            if (response != null) {
                                try {
                                    val jsonObject = JSONObject(response)
                                    val obj = jsonObject.getJSONObject("data")
                                    val array = obj.getJSONArray("data")
                                    // optInt yields 0 when "total" is missing, which stops any
                                    // further page loads.
                                    totalCount = obj.optInt("total")
                                    val listType = object : TypeToken<ArrayList<Gallery>>() {}.type
                                    val gallery = Gson().fromJson<ArrayList<Gallery>>(array.toString(), listType)
                                    if (gallery != null) {
                                        // Type "1" is an image; any other type is a video with an image thumbnail
                                        for (galleryData in gallery) {
                                            // The safe call makes a null type count as a video.
                                            if (galleryData.type?.equals("1") == true) {
                                                galleryData.file = "http://media.example/uploads/template_restaurant_images/${galleryData.file}"
                                            } else {
                                                galleryData.thumbnail = "http://media.example/uploads/template_restaurant_images/${galleryData.thumbnail}"
                                                galleryData.file = "http://media.example/uploads/template_restaurant_videos/${galleryData.file}"
                                            }
                                        }
                                        arrGallery.addAll(gallery)
                                        adapterMedia.notifyDataSetChanged()
                                    }
                                    // The empty message is shown only when no items have loaded
                                    // across all pages.
                                    if (arrGallery.isNotEmpty()) {
                                        view!!.findViewById<View>(R.id.ll_empty).visibility = (View.GONE)
                                    } else {
                                        view!!.findViewById<View>(R.id.ll_empty).visibility = (View.VISIBLE)
                                        (view!!.findViewById<View>(R.id.tv_empty) as CircularBookTextView).text = (getString(R.string.noGalleryAvailable))
                                    }
                                } catch (e: Exception) {
                                    // A malformed reply leaves the list as it was and steps the
                                    // page back, so the next scroll asks for it again.
                                    if (page > 1) page--
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                })) {
            // Not sent: the same rule as in onResponse picks which indicator to hide.
            isLoading = false
            if (arrGallery.size == 0) {
                val swipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.refresh)
                swipeRefreshLayout.isRefreshing = false
            } else {
                view!!.findViewById<View>(R.id.load_more).visibility = (View.GONE)
                // Steps back so the next scroll asks for the same page again.
                page--
            }
        }
    }

    private fun argumentExtra() {
        if (arguments != null) {
            // Without the key, shoppingID keeps its earlier value.
            if (arguments!!.containsKey("TemplateId")) {
                shoppingID = arguments!!.getInt("TemplateId")
            }
        }
    }

    private fun setLoadMoreListener() {
        rootView.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(
                object : EndlessRecyclerViewScrollListener(manager) {
                    override fun onLoadMore(current_page: Int, totalItemsCount: Int, view: RecyclerView) {
                        // Example: totalCount 45 and 40 items loaded, with no request pending,
                        // moves page from 2 to 3 and fetches it; at 45 loaded nothing happens.
                        if (!isLoading && arrGallery.size < totalCount) {
                            page++
                            callGalleryApi()
                        }
                    }
                })
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // Four columns per row.
        manager = GridLayoutManager(curr_context, 4)
        rootView.findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
        // The adapter receives arrGallery itself, so notifyDataSetChanged shows later additions.
        adapterMedia = AdapterMedia(curr_activity, arrGallery)
        (view!!.findViewById<View>(R.id.rv_common) as RecyclerView).adapter = adapterMedia
    }


}
