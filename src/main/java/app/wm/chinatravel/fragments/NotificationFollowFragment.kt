/*
 * Shows a paged, pull-to-refresh list of followers loaded from the server. onCreateView sets up
 * the recycler and adapter, then calls onRefresh, which resets to page 1 and calls getFollowers.
 * An endless-scroll listener increments page and calls getFollowers again while more items remain.
 * getFollowers shows the refresh spinner for page 1 or the load_more footer for later pages, and
 * its callback parses the response into followList. followList is shared with the adapter, so each
 * change is followed by notifyDataSetChanged, and checkSize then toggles the empty view.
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

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFriends
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.layout_recycler_view.view.*

import org.json.JSONObject

class NotificationFollowFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private var isLoading: Boolean = false
    private var totalCount: Int = 0
    private var page: Int = 1
    /**
     * The same instance is handed to AdapterFriends, so it must be changed in place rather than
     * reassigned.
     */
    private var followList: ArrayList<Friends> = ArrayList()
    private lateinit var adapter: AdapterFriends
    /**
     * Sent with every followers request, so a new value applies from the next refresh or page
     * load.
     */
    var term = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_recycler_view, container, false)
        currActivity = activity!!
        setActions()
        // Must come after setActions, because onRefresh calls adapter.notifyDataSetChanged on the
        // adapter that setActions creates.
        onRefresh()
        // Relies on the LinearLayoutManager set in setActions, since the listener casts the layout
        // manager to that type.
        setLoadMoreListener()
        return rootView
    }


    private fun setActions() {
        rootView.refresh.setOnRefreshListener(this)
        rootView.recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFriends(currActivity, followList, this)
        rootView.recycler.adapter = adapter
    }

    private fun getFollowers() {
        if (page == 1) {
            rootView.refresh.isRefreshing = true
        } else {
            rootView.load_more.visibility = View.VISIBLE
        }
        isLoading = true
        val followers = APIClient.getClientV2().getFollowers(MyAppSession.locale, page, term)
        // When getResponse returns false, the block below clears the indicators and isLoading, as
        // a response would.
        if (!APIClient.getResponse(followers, currActivity, null, false, object : RetrofitResponse {
                    override fun onResponse(response: String?) {
                        if (page == 1) {
                            rootView.refresh.isRefreshing = false
                        } else {
                            rootView.load_more.visibility = View.GONE
                        }

                        isLoading = false
                        if (response != null) {
                            try {
                                // Expects the shape {"data":{"total":n,"data":[...]}}. A missing
                                // inner object throws inside the try, which only logs the error
                                // and leaves the list unchanged.
                                val obj = JSONObject(response.toString()).optJSONObject("data")
                                totalCount = obj.optInt("total")
                                val type =object: TypeToken<ArrayList<Friends>>(){}.type
                                val list: ArrayList<Friends> = Gson().fromJson(obj.optString("data"), type)
                                // Page 1 replaces the list's contents, and later pages are
                                // appended to it.
                                if (page == 1)
                                    followList.clear()
                                followList.addAll(list)
                                adapter.notifyDataSetChanged()
                                checkSize()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }

                })) {
            if (page == 1) {
                rootView.refresh.isRefreshing = false
            } else {
                rootView.load_more.visibility = View.GONE
            }

            isLoading = false
        }
    }

    fun checkSize() {
        // An empty list shows the "no follower" message in place of the rows.
        if (followList.size > 0) {
            rootView.ll_empty.visibility = View.GONE
        } else {
            rootView.ll_empty.visibility = View.VISIBLE
            rootView.tv_empty.text = getString(R.string.no_follower)
        }
    }

    override fun onRefresh() {
        // totalCount is set to 0 so no further page loads until the first response sets the real
        // total.
        page = 1
        totalCount = 0
        followList.clear()
        adapter.notifyDataSetChanged()
        getFollowers()
    }


    /*
 *pagination
 * */
    private fun setLoadMoreListener() {
        rootView.recycler.setOnScrollListener(object : EndlessRecyclerViewScrollListener(rootView.recycler.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView?) {
                // For example, with totalCount 25 and 20 rows loaded, page 2 is requested, and
                // loading stops at 25 rows. isLoading blocks a second request while one is still
                // pending.
                if (!isLoading && followList.size < totalCount) {
                    page++
                    getFollowers()

                }
            }
        })

    }
}
