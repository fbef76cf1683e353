/*
 * Shows the user's notifications as a paged list with pull-to-refresh. onCreateView sets up the
 * list, loads the first page through onRefresh, then installs a scroll listener that asks for
 * later pages. getFriends fetches one page and appends it to notificationList, which is the same
 * list the adapter displays, then records the server's total. The page and isLoading fields are
 * shared by the fetch callback and the scroll listener, so that requests do not overlap and the
 * right loading indicator is shown.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterNotification
import app.wm.chinatravel.modal.Notification
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

import retrofit2.Call

class NotificationAllPostsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var rootView: View
    private lateinit var adapter: AdapterNotification
    private lateinit var currActivity: Activity
    /**
     * Page 1 is a fresh load shown with the swipe spinner; any higher page shows the load_more
     * footer instead.
     */
    private var page = 1
    /**
     * While this is 0, the load-more check size < totalCount stays false, so scrolling fetches
     * nothing until a page reports a total.
     */
    private var totalCount: Int = 0
    /**
     * The adapter holds this same instance, so it is only mutated in place; reassigning it would
     * stop the adapter from seeing new items.
     */
    private var notificationList: ArrayList<Notification> = arrayListOf()
    private var isLoading: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater!!.inflate(R.layout.layout_recycler_view, container, false)
        currActivity = activity!!
        setActions()
        // This must run after setActions, because onRefresh touches the lateinit adapter.
        onRefresh()
        setLoadMoreListener()
        return rootView
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterNotification(currActivity, notificationList)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    private fun getFriends() {

        if (page == 1) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true
        } else {
            rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        }
        isLoading = true
        val call: Call<String> = APIClient.getClientV2().getNotifications(MyAppSession.locale, page)
        if (!APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
                    override fun onResponse(it: String?) {
                        if (page == 1) {
                            rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                        } else {
                            rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                        }
                        isLoading = false

                        if (it != null) {
                            try {
                                // The expected shape is {"data": {"total": n, "data": [...]}}. If
                                // the outer "data" is missing, jsonObject is null and the
                                // resulting exception falls into the catch below.
                                val jsonObject = JSONObject(it.toString()).optJSONObject("data")
                                totalCount = jsonObject.optInt("total")
                                val dataType = object : TypeToken<ArrayList<Notification>>() {}.type
                                val temp = Gson().fromJson<ArrayList<Notification>>(jsonObject.optString("data"), dataType)
                                // With this, a refresh replaces the list instead of appending to
                                // it. For example, after 30 items from pages 1 to 3, pulling to
                                // refresh leaves only the new page 1.
                                if (page == 1) {
                                    notificationList.clear()
                                }
                                notificationList.addAll(temp)
                                adapter.notifyDataSetChanged()
                                checkSize()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })) {
            // Request was not sent (e.g. no connection): reset the loading indicators
            if (page == 1) {
                rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            } else {
                rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            }
            isLoading = false
        }

    }

    /**
     * This runs only after a response parses, so a failed request leaves the empty view as it was.
     */
    fun checkSize() {
        if (notificationList.size > 0) {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.no_notification)
        }
    }

    override fun onRefresh() {
        page = 1
        totalCount = 0
        notificationList.clear()
        adapter.notifyDataSetChanged()
        getFriends()
    }

    private fun setLoadMoreListener() {
        rootView.findViewById<RecyclerView>(R.id.recycler).setOnScrollListener(object : EndlessRecyclerViewScrollListener(rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Example: if totalCount is 25 and 20 items are loaded with no request running,
                // page goes to 2 and another fetch starts. Once 25 are loaded, nothing more is
                // requested.
                if (!isLoading && notificationList.size < totalCount) {
                    // The listener's own page argument is ignored; the fragment's page field is
                    // what gets sent to the server.
                    ++this@NotificationAllPostsFragment.page
                    getFriends()
                }
            }
        })
    }
}
