/*
 * Shows a paged grid of gallery media for one park, loaded from the V2 media list call.
 * onViewCreated reads the park id, wires the refresh listener, grid manager and adapter, runs a
 * first refresh and then attaches the scroll listener for further pages. Both refresh and
 * load-more go through callGalleryApi, which shares page, totalCount, isLoading and arrGallery
 * with them. The adapter holds the same arrGallery list, so each change is followed by
 * notifyDataSetChanged.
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
import android.widget.LinearLayout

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

class MediaFragment : Fragment(), View.OnClickListener,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set before each request and cleared in the callback or when the call is not started; refresh
     * and load-more both check it so two requests never overlap.
     */
    internal var isLoading: Boolean = false
    var parkID: Int = 0
    internal var arrGallery: ArrayList<Gallery> = ArrayList()
    lateinit var curr_activity: Activity
    lateinit var manager: GridLayoutManager
    lateinit var adapterMedia: AdapterMedia
    lateinit var rootView: View
    lateinit var curr_context: Context
    /**
     * One-based page number sent to the API; refresh resets it to 1 and load-more raises it.
     */
    private var page = 1
    /**
     * Item total reported by the server; load-more stops once arrGallery holds this many, and a
     * value of 0 stops paging.
     */
    private var totalCount = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.layout_common_subcatgry_list, container,
            false
        )
        // Kept for later use by setActions and callGalleryApi; a fragment with no activity or
        // context fails here with NullPointerException.
        curr_activity = this.activity ?: throw NullPointerException()
        curr_context = this.context ?: throw NullPointerException()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        argumentExtra()
        setActions()
        // setActions must run first, because onRefresh calls notifyDataSetChanged on adapterMedia,
        // which is lateinit and set only there.
        onRefresh()
        setLoadMoreListener()
    }

    /**
     * While a request is running, only the pull spinner is stopped; otherwise paging state and the
     * list are reset before page 1 is fetched.
     */
    override fun onRefresh() {
        if (isLoading) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
            return
        }
        page = 1
        totalCount = 0
        arrGallery.clear()
        adapterMedia.notifyDataSetChanged()
        callGalleryApi()
    }

    private fun callGalleryApi() {
        isLoading = true
        val call = APIClient.getClientV2().MediaList(MyAppSession.locale, parkID.toString(), page)
        val apiClient = APIClient
        // A false result means the request was not made and is handled by the block below;
        // otherwise the callback fills the list.
        if (!apiClient.getResponse(call, curr_activity, this, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // Skips all work once the fragment is detached, since getString and view need
                    // an attached fragment.
                    if (isAdded) {
                        // An empty list means the refresh spinner is showing; a non-empty one
                        // means the load-more footer is showing instead.
                        if (arrGallery.size == 0) {
                            if (view!!.findViewById<SwipeRefreshLayout>(R.id.refresh) != null)
                                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
                        } else rootView.findViewById<LinearLayout>(R.id.load_more).setVisibility(View.GONE)
                        isLoading = false
                        if (response != null) {
                            try {
                                val jsonObject = JSONObject(response)
                                val res = jsonObject.getJSONObject("data")
                                val jsonArray = res.getJSONArray("data")
                                // optInt gives 0 when "total" is missing, which ends paging.
                                totalCount = res.optInt("total")
                                val type = object : TypeToken<ArrayList<Gallery>>() {

                                }.type
                                // The TypeToken keeps the generic element type, so Gson builds
                                // Gallery objects and not plain maps.
                                var arrTemp: ArrayList<Gallery>? = Gson().fromJson<ArrayList<Gallery>>(jsonArray.toString(), type)
                                if (arrTemp != null) {
                                    // Type "1" is an image; anything else is a video with a thumbnail
                                    for (gallery in arrTemp) {
                                        if (gallery.type.equals("1")) {
                                            // Server sends bare file names; each is turned into a
                                            // full address by prefixing the folder for its media
                                            // kind.
                                            gallery.file = "http://cdn.example/uploads/template_theme_park_images/" + gallery.file
                                        } else {
                                            gallery.thumbnail = "http://cdn.example/uploads/template_theme_park_thumb_images/" + gallery.thumbnail
                                            gallery.file = "http://cdn.example/uploads/template_theme_park_videos/" + gallery.file
                                        }
                                    }
                                    arrGallery.addAll(arrTemp)
                                    adapterMedia.notifyDataSetChanged()
                                }

                                // Shows the empty-state message only after a parse that leaves the
                                // list with no items.
                                if (arrGallery.size > 0)
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                                else {
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noGalleryAvailable)
                                }
                            } catch (e: Exception) {
                                // Parse errors are only logged; isLoading is already false, so
                                // pulling or scrolling can retry.
                                e.printStackTrace()
                            }

                        }

                    }
                }
            })
        ) {
            isLoading = false
            if (arrGallery.size == 0)
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
            else {
                // Undoes the page increment from onLoadMore, so a failed page 3 leaves page at 2
                // and the next scroll asks for page 3 again.
                page -= 1
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
        }
    }

    private fun argumentExtra() {
        // parkID stays 0 when no "TemplateId" argument is present.
        if (arguments != null && (arguments ?: throw NullPointerException()).containsKey("TemplateId"))
            parkID = (arguments ?: throw NullPointerException()).getInt("TemplateId")
    }

    private fun setLoadMoreListener() {
        rootView.findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Example: with 20 items loaded and a total of 45, page goes from 1 to 2; once all
                // 45 are loaded no further request is made.
                if (!isLoading && arrGallery.size < totalCount) {
                    page += 1
                    callGalleryApi()
                }
            }
        })
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // Grid of four columns; the same manager is passed to the scroll listener to track
        // position.
        manager = GridLayoutManager(curr_context, 4)
        rootView.findViewById<RecyclerView>(R.id.rv_common).layoutManager = manager
        adapterMedia = AdapterMedia(curr_activity, arrGallery)
        rootView.findViewById<RecyclerView>(R.id.rv_common).adapter = adapterMedia

    }

    override fun onClick(v: View?) {}
}
