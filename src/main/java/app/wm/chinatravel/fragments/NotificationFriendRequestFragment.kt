/*
 * Shows friend requests as a paged list that can be pulled to refresh, filling it page by page
 * from the API. onCreateView wires up the views, then onRefresh resets to page 1 and fetches it,
 * and the scroll listener asks for the next page as the user nears the end. page, totalCount,
 * isLoading and friendRequestList are shared by these paths. The adapter holds the same list
 * instance, so notifyDataSetChanged shows every change made here. checkSize runs after each parsed
 * response to update the tab label and the empty placeholder.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TabLayout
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
import app.wm.chinatravel.adapters.AdapterFriends
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

@Suppress("DEPRECATION")
class NotificationFriendRequestFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    private lateinit var rootView: View
    private lateinit var adapter: AdapterFriends
    private lateinit var currActivity: Activity
    /**
     * Page number of the next request; starts at 1 and is reset to 1 by onRefresh.
     */
    private var page = 1
    /**
     * Server-reported total, read on every response; load-more stops once the list holds this many
     * items.
     */
    private var totalCount = 0
    /**
     * Count shown in the tab title; set only from page 1 responses.
     */
    var totalRequests = 0
    /**
     * Set while a request is in flight so scrolling cannot start a second, overlapping page load.
     */
    private var isLoading = false
    private var friendRequestList = ArrayList<Friends>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_recycler_view, container, false)
        currActivity = activity!!
        setActions()
        // Must run after setActions, since onRefresh touches the lateinit adapter and would throw
        // if it were not yet assigned.
        onRefresh()
        // Runs after setActions because it casts the layout manager that setActions installs.
        setLoadMoreListener()
        return rootView
    }

    override fun onRefresh() {
        page = 1
        totalCount = 0
        friendRequestList.clear()
        adapter.notifyDataSetChanged()
        getFriendRequests()
    }

    private fun setActions() {
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFriends(currActivity, friendRequestList, this)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    private fun getFriendRequests() {

        // Page 1 uses the pull-to-refresh spinner, later pages use the load_more footer; the
        // response path hides whichever one was shown.
        if (page == 1) rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = true else rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.VISIBLE
        isLoading = true

        val requests = APIClient.getClientV2().getFriendRequests(MyAppSession.locale, page)
        if (!APIClient.getResponse(requests, currActivity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {

                        if (page == 1) rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false else rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                        isLoading = false
                        if (response != null) {
                            try {
                                val jsonObject = JSONObject(response.toString())
                                // A response without a "data" object throws here and is caught
                                // below, so the list stays unchanged while the indicator is
                                // already hidden.
                                val dataObject = jsonObject.optJSONObject("data")!!
                                totalCount = dataObject.optInt("total")
                                val itemType = object : TypeToken<ArrayList<Friends>>() {}.type

                                @Suppress("UNCHECKED_CAST")
                                val notifications : ArrayList<Friends> = Gson().fromJson(dataObject.optString("data"), itemType) as ArrayList<Friends>
                                if (page == 1) {
                                    totalRequests = totalCount
                                    // The list is cleared again here, not only in onRefresh, so a
                                    // first page never stacks on top of older items.
                                    friendRequestList.clear()
                                }
                                friendRequestList.addAll(notifications)
                                adapter.notifyDataSetChanged()
                                checkSize()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })){
            // When getResponse returns false, the indicator and the loading flag are reset here,
            // matching what the callback does.
            if (page == 1) rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false else rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
            isLoading = false
        }

    }

    /*
    LOAD MORE ( ENDLESS RECYCLER VIEW)
     */

    private fun setLoadMoreListener() {
        val linearLayoutManager = rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager as LinearLayoutManager
        rootView.findViewById<RecyclerView>(R.id.recycler).setOnScrollListener(object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                // With totalCount 25 and 20 items loaded, page goes to 2 and another fetch starts;
                // at 25 items no further request is made.
                if (!isLoading && friendRequestList.size < totalCount) {
                    page++
                    getFriendRequests()
                }
            }
        })
    }

    fun checkSize() {
        // Tab index 1 of the activity's TabLayout; the safe call skips the label if that tab does
        // not exist.
        val tab = currActivity.findViewById<TabLayout>(R.id.tbNotification).getTabAt(1)
        // Sets the friend_request string followed by the count in parentheses, for example a total
        // of 3 shows "(3)".
        tab?.text = "${currActivity.getString(R.string.friend_request)} ($totalRequests)"
        if (friendRequestList.size > 0) {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
        } else {
            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.no_friend_request)
        }
    }
}
