/*
 * Shows a paged grid of gallery entries for one template, fetched from the tour media endpoint and
 * added to arrGallery, which is handed to the adapter. onViewCreated reads the template id from
 * the arguments, builds the grid and adapter, loads page 1 through onRefresh, then attaches the
 * endless-scroll listener. Each response is parsed from JSON, its file and thumbnail names are
 * prefixed with base paths, and the entries are appended to the shared list. Pull-to-refresh
 * resets page, totalCount and the list before reloading, and scrolling requests further pages
 * until the list holds totalCount entries.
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

import java.lang.reflect.Type

class TourMediaFragment : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    lateinit var rootView: View
    lateinit var curr_activity: Activity
    lateinit var curr_context: Context
    /**
     * Stays 0 when the arguments carry no "TemplateId" key, and is sent to the API as a string.
     */
    var shoppingID = 0
    internal var isLoading = false
    lateinit var manager: GridLayoutManager
    lateinit var adapterMedia: AdapterMedia
    /**
     * Server-reported total from the "total" field; optInt yields 0 when it is missing, which
     * stops any further page loads.
     */
    private var totalCount = 0


    /**
     * setActions passes this instance to the adapter, and the code only clears and fills it in
     * place rather than reassigning it.
     */
    internal var arrGallery: ArrayList<Gallery> = ArrayList() // Main Listing Data
    private var page = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.layout_common_subcatgry_list, container, false)
        curr_activity = getActivity()!!
        curr_context = getContext()!!
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: shoppingID must be set before the first request, and setActions must
        // create adapterMedia and manager before onRefresh notifies the adapter and
        // setLoadMoreListener uses manager, since both are lateinit and throw if read first.
        argumentExtra()
        setActions()
        onRefresh()
        setLoadMoreListener()
    }

    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrGallery.clear()
        // Notifying before the call empties the grid at once while page 1 loads.
        adapterMedia.notifyDataSetChanged()
        callGalleryApi()
    }

    private fun callGalleryApi() {
        val call =
            APIClient.getClientV2().TourMediaList(MyAppSession.locale, "" + shoppingID, page)
        val isCallAvail = APIClient.getResponse(
            call as Call<String>,
            curr_activity,
            this,
            false,
            object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    // The response can arrive after the fragment is detached, when requireView and
                    // getString would throw, so it is ignored then.
                    if (isAdded) {

                        // Checked before new items are added: an empty list means a first-page
                        // load started by onRefresh, so the swipe spinner is stopped; otherwise
                        // the load-more footer is hidden.
                        if (arrGallery.size == 0) {
                            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh)
                                .isRefreshing = false
                        } else {
                            rootView.findViewById<LinearLayout>(R.id.load_more).visibility =
                                View.GONE
                        }

                        isLoading = false
                        if (response != null) {
                            val `object`: JSONObject
                            try {
                                // The entries sit in a nested data object; a missing key or
                                // malformed body throws, is caught below, and leaves the list and
                                // the empty view unchanged.
                                `object` = JSONObject(response).getJSONObject("data")

                                val array = `object`.getJSONArray("data")
                                totalCount = `object`.optInt("total")
                                val listType: Type =
                                    object : TypeToken<ArrayList<Gallery?>?>() {}.type
                                val gallery =
                                    Gson().fromJson<ArrayList<Gallery>>(array.toString(), listType)
                                if (gallery != null) {
                                    for (gallery1 in gallery) {
                                        // Names arrive without a base path: for type "1" only file
                                        // is prefixed, while every other type gets both thumbnail
                                        // and file prefixed with their own base paths.
                                        if (gallery1.type.equals("1")) {
                                            gallery1.file =
                                                "http://cdn.example/uploads/template_malls/" + gallery1.file
                                        } else {
                                            gallery1.thumbnail =
                                                "http://cdn.example/uploads/template_mall_thumb_images/" + gallery1.thumbnail
                                            gallery1.file =
                                                "http://cdn.example/uploads/template_mall_videos/" + gallery1.file
                                        }
                                    }
                                    arrGallery.addAll(gallery)
                                    adapterMedia.notifyDataSetChanged()
                                }
                                // The empty view with the no-gallery message shows only when
                                // nothing at all has been loaded.
                                if (arrGallery.size > 0) {
                                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                        View.GONE
                                } else {
                                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<CircularBookTextView>(R.id.tv_empty).text =
                                        getString(R.string.noGalleryAvailable)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })

        // add check internet connection
        if (!isCallAvail) {
            // Mirrors the reset done in the callback, so the spinner or footer does not stay
            // visible when getResponse reports false.
            if (arrGallery.size == 0) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                    false
            } else {
                requireView().findViewById<LinearLayout>(R.id.load_more).visibility =
                    View.GONE
            }
        }
    }

    private fun argumentExtra() {
        // Read the template id passed in the arguments
        if (arguments != null) {
            if (arguments!!.containsKey("TemplateId")) {
                shoppingID = arguments!!.getInt("TemplateId")
            }
        }
    }

    private fun setLoadMoreListener() {
        requireView().findViewById<RecyclerView>(R.id.rv_common).setOnScrollListener(
            object : EndlessRecyclerViewScrollListener(manager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // Triggered only when new data needs to be appended to the list
                    // Add whatever code is needed to append new items to the bottom of the list
                    if (!isLoading && arrGallery.size < totalCount) {
                        // With totalCount 25 and 20 entries held, page goes from 1 to 2 and the
                        // next response is appended; once 25 are held, no further request is made.
                        // The listener's own page argument is not used.
                        this@TourMediaFragment.page++
                        callGalleryApi()
                    }
                }
            })
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        // Four columns per row.
        manager = GridLayoutManager(curr_context, 4)
        rootView.findViewById<RecyclerView>(R.id.rv_common).setLayoutManager(manager)
        adapterMedia = AdapterMedia(curr_activity, arrGallery)
        requireView().findViewById<RecyclerView>(R.id.rv_common).adapter = adapterMedia
    }

    override fun onClick(view: View) {
    }
}
