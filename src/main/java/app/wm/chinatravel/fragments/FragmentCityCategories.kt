/*
 * Shows a city's categories in a three-column grid with pull-to-refresh and a scroll listener for
 * loading more. The City comes from the "cityModal" argument, and its id drives every request.
 * After the view is created, the fragment reads the arguments, builds the grid and adapter, then
 * refreshes, and only then attaches the scroll listener, which needs the layout manager. Each
 * response is parsed from JSON into TagsModel objects with Gson. The shared arrCategories list
 * backs the adapter, and its size decides whether the spinner, the footer or the empty message is
 * used.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.Adapter_MoreCategories
import app.wm.chinatravel.modal.City
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.layout_more_citycategories.*

import org.json.JSONObject

class FragmentCityCategories : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var manager: LinearLayoutManager
    private var arrCategories = java.util.ArrayList<TagsModel>()
    private lateinit var currFragment: Fragment
    private lateinit var currActivity: Activity
    private lateinit var cityContainer: CityContainer
    /**
     * One-based page counter: onRefresh resets it and the load-more listener increments it.
     */
    private var page = 1
    lateinit var citymodel: City
    private lateinit var adapterCityCategories: Adapter_MoreCategories
    /**
     * Upper bound for load-more: more pages are requested only while arrCategories holds fewer
     * items than this.
     */
    private var totalCount = 0
    private lateinit var rootView: View
    /**
     * True from the start of a request until its response arrives, so scrolling cannot start a
     * second request.
     */
    private var isLoading = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_more_citycategories, container, false)
        currActivity = activity!!
        currFragment = parentFragment!!
        // The parent fragment must implement CityContainer, or this cast throws
        // ClassCastException.
        cityContainer = currFragment as CityContainer

        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getExtra()
        setActions()
        onRefresh()
        setLoadMoreListener()
    }

    private fun getExtra() {
        val bundle = arguments
        if (bundle != null) {
            // The arguments must carry a City under "cityModal". Without them, citymodel stays
            // uninitialised and onRefresh throws UninitializedPropertyAccessException.
            citymodel = bundle.getSerializable("cityModal") as City
            callCategoryList(citymodel.id)
        }
    }


    private fun setLoadMoreListener() {
        // Must run after setActions, because the listener is built on the manager created there.
        rv_common.setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading && arrCategories.size < totalCount) {
                    page++
                    callCategoryList(citymodel.id)
                }
            }
        })

    }

    private fun setActions() {
        refresh.setOnRefreshListener(this)
        manager = GridLayoutManager(currActivity, 3)
        rv_common.layoutManager = manager
        adapterCityCategories = Adapter_MoreCategories(currActivity, currActivity, arrCategories, this)
        rv_common.adapter = adapterCityCategories

    }

    /**
     * Clears the list and counters before requesting, so the callback sees an empty list and stops
     * the swipe spinner instead of hiding the footer.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        arrCategories.clear()
        adapterCityCategories.notifyDataSetChanged()
        callCategoryList(citymodel.id)
    }

    private fun callCategoryList(cityId: Int) {
        // The footer shows only when items are already listed. For example, with 12 items it
        // appears, while with 0 the swipe spinner stands in for it.
        if (arrCategories.size > 0) load_more.visibility = View.VISIBLE
        isLoading = true
        val callDetail = APIClient.clientV2.getCityCategories(MyAppSession.getLocale(), cityId)
        // When getResponse returns false, the block below clears the same indicator the callback
        // would have cleared.
        if (!APIClient.getResponse(callDetail, currActivity, this, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        // Skips all view work once the fragment is no longer added, since
                        // getString and the synthetic views need an attached fragment.
                        if (isAdded) {
                            if (arrCategories.size == 0) {
                                refresh.isRefreshing = false
                            } else {
                                load_more.visibility = View.GONE
                            }
                            isLoading = false
                            if (response != null) {
                                try {
                                    val mainObject = JSONObject(response)
                                    // A missing "data" object makes the next call throw, and that
                                    // throw lands in the catch below.
                                    val dataObject = mainObject.optJSONObject("data")
                                    val totalPagesCount = dataObject.optInt("more")
                                    val errorMsg = mainObject.optString("message")

                                    val jsonArray = dataObject.getJSONArray("data")
                                    // A TypeToken keeps the generic list type, so Gson builds
                                    // TagsModel elements rather than plain maps.
                                    val type = object : TypeToken<java.util.ArrayList<TagsModel?>?>() {}.type
                                    // Use GSON to parse JSON
                                    val gson = Gson()  // this creates a GSON object
                                    val paymentMethodArray: java.util.ArrayList<TagsModel?>? = gson.fromJson<Any>(jsonArray.toString(), type) as java.util.ArrayList<TagsModel?>?

                                    if (paymentMethodArray != null) {
                                        // Each successful response replaces the list contents
                                        // rather than adding to them.
                                        arrCategories.clear()
                                        arrCategories.addAll(paymentMethodArray as Collection<TagsModel>)
                                        adapterCityCategories.notifyDataSetChanged()
                                    }
                                    // An empty result shows the no-data message in place of the
                                    // grid.
                                    if (  arrCategories.size > 0) {
                                        ll_empty.visibility = View.GONE
                                    } else {
                                        ll_empty.visibility = View.VISIBLE
                                        tv_empty.text = getString(R.string.noDataAvailable)
                                    }
                                } catch (e: Exception) {
                                    // Malformed JSON is logged; the list keeps its previous state and
                                    // an empty list shows the empty-state message.
                                    e.printStackTrace()
                                    if (arrCategories.size == 0) {
                                        ll_empty.visibility = View.VISIBLE
                                        tv_empty.text = getString(R.string.noDataAvailable)
                                    }
                                }
                            }
                        }
                    }
                })) {
            if (arrCategories!!.size == 0) {
                refresh.isRefreshing = false
            } else  {
                load_more.visibility = View.GONE
            }
        }
    }


    override fun onClick(v: View) {
        when (v.id) {
        }


    }

}
