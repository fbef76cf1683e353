/*
 * Shows a paged grid of media for one mosque, loaded from a paged list API and refreshed by swipe
 * or extended by scrolling. onViewCreated reads the template id from the arguments, builds the
 * grid and adapter, loads page 1, then attaches the scroll listener; that order matters because
 * the request needs mosqueID and onRefresh touches the adapter. Each response rewrites the
 * relative file paths into full URLs, appends the items to arrGallery (the list the adapter
 * shares), and toggles the empty-state view. Paging state lives in page and totalCount, which
 * onRefresh resets.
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

import retrofit2.Call

class MosqueMediaFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    lateinit var rootView: View
    lateinit var adapterMedia: AdapterMedia
    lateinit var manager: GridLayoutManager
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    var mosqueID : Int = 0
    /**
     * Backing list handed to AdapterMedia, so changes are made in place and followed by
     * notifyDataSetChanged rather than by swapping the list.
     */
    internal var arrGallery = ArrayList<Gallery>()
    internal var isLoading = false
    /**
     * Total item count reported by the server; load-more stops once arrGallery reaches it.
     */
    private var totalCount: Int = 0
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
        onRefresh()
        setLoadMoreListener()
    }

    /**
     * Starts over from page 1; clearing the list first also makes the response handler treat the
     * next reply as a first load and stop the swipe spinner.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrGallery.clear()
        adapterMedia.notifyDataSetChanged()
        callGalleryApi()
    }

    private fun callGalleryApi() {
        var call: Call<String> = APIClient.getClientV2().MosqueMediaList(MyAppSession.getLocale(), mosqueID.toString(), page)
        // When getResponse returns false, the else branch below clears whichever progress
        // indicator was showing, since no callback will do it.
        if (APIClient.getResponse(call, curr_activity, this@MosqueMediaFragment, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // The callback can arrive after the fragment is detached; getString and the
                    // views would not be usable then.
                    if (isAdded) {
                        // An empty list at this point means a page-1 load, shown by the swipe
                        // spinner; otherwise the load-more footer was showing.
                        if (arrGallery.size == 0)
                            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
                        else
                            rootView.findViewById<LinearLayout>(R.id.load_more).setVisibility(View.GONE)
                        isLoading = false
                        if (response != null) {
                            try {
                                // Expects an outer object whose "data" object holds both the item
                                // array, also under "data", and the "total" count; a missing
                                // "total" becomes 0, which stops further paging.
                                val jsonObject = (JSONObject(response)).getJSONObject("data")
                                val jsonArray = jsonObject.getJSONArray("data")
                                totalCount=jsonObject.optInt("total", 0)
                                val type = object : TypeToken<ArrayList<Gallery>>() {}.type
                                val listGallery = Gson().fromJson<ArrayList<Gallery>>(
                                    jsonArray.toString(),
                                    type
                                )
                                if (listGallery != null) {
                                    // type "1" is an image; anything else is a video with a thumbnail
                                    for (gallery in listGallery) {
                                        if (gallery.type == "1")
                                            gallery.file= "http://cdn.example/uploads/template_mosque_images/" + gallery.file
                                        else {
                                            gallery.thumbnail="http://cdn.example/uploads/template_mosque_thumb_images/" + gallery.thumbnail
                                            gallery.file = "http://cdn.example/uploads/template_mosque_videos/" + gallery.file
                                        }
                                    }
                                    arrGallery.addAll(listGallery)
                                    adapterMedia!!.notifyDataSetChanged()
                                }
                                // Checked after appending, so a page-1 reply with no items shows
                                // the empty message, while later empty pages leave the existing
                                // items visible.
                                if (arrGallery!!.size > 0) {
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                                } else {
                                    view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                    view!!.findViewById<CircularBookTextView>(R.id.tv_empty).text = getString(R.string.noGalleryAvailable)
                                }
                            } catch (e: Exception) {
                                // A malformed reply is only logged; the indicators were already
                                // reset above, so the screen does not stay in a loading state.
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }))else{
            // Same choice as in the callback: spinner for a first load, footer for a later page.
            if (arrGallery.size == 0)
                view!!.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
            else
                view!!.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE

        }

    }

    private fun argumentExtra() {
        if (arguments != null) {
            // Without the key, mosqueID stays 0 and that value is still sent in the request.
            if (arguments!!.containsKey("TemplateId")) {
                mosqueID = arguments!!.getInt("TemplateId")
            }
        }
    }

    private fun setLoadMoreListener() {
        val RV: RecyclerView = view!!.findViewById(R.id.rv_common)
        RV.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            // For example, with totalCount 25 and 20 items loaded, 20 < 25, so page becomes 2 and
            // the next page is requested; once 25 are held, scrolling requests nothing more.
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading) {
                    if (arrGallery.size < totalCount) {
                        page++
                        callGalleryApi()
                    }
                }
            }
        })
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // Four-column grid; the same manager is passed to the scroll listener so it can measure
        // scroll position against this layout.
        manager = GridLayoutManager(curr_context, 4)
        rootView.findViewById<RecyclerView>(R.id.rv_common).setLayoutManager(manager)
        adapterMedia = AdapterMedia(curr_activity, arrGallery)
        rootView.findViewById<RecyclerView>(R.id.rv_common).setAdapter(adapterMedia)
    }

    override fun onClick(v: View?) {

    }
}
