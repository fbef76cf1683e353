/*
 * Shows a paged, pull-to-refresh list of friends for the city passed in the launching intent, and
 * lets the user pick some to return as the activity result. onCreate reads the city extras, wires
 * the listeners and the adapter, and then calls onRefresh, which resets the paging state and
 * fetches page 1. Scrolling near the end fetches the next page while no request is running and
 * fewer friends are held than the server's total. Each change to friendList is followed by
 * notifyDataSetChanged on the adapter that was built with that list.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFriends
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_visited_friends.*

import org.json.JSONObject

class VisitedFriendsActivity : LocalizeActivity(), View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
    private val currActivity: Activity = this
    private lateinit var adapter: AdapterFriends
    private var friendList= ArrayList<Friends>()
    /**
     * Set while a request is running, so onLoadMore cannot start another one at the same time.
     */
    private var isLoading=false
    /**
     * The 1-based page to fetch, stepped back when a later page fails so the next scroll asks for
     * it again.
     */
    private var page=1
    /**
     * Total reported by the server, compared with friendList.size to decide whether more pages
     * exist.
     */
    private var totalCount = 0
    private  var cityId:Int=0
    private  var cityName:String? =null
    companion object {
        fun open(currActivity: Activity,cityId:Int,cityName:String?) {
            val intent = Intent(currActivity, VisitedFriendsActivity::class.java)
            intent.putExtra("cityId", cityId)
            intent.putExtra("cityName", cityName)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visited_friends)
        cityId= intent.getIntExtra("cityId", 0)
        cityName= intent.getStringExtra("cityName")
        setActions()
        // setActions must run first, because onRefresh uses the lateinit adapter that setActions
        // creates.
        onRefresh()
        setLoadMoreListener()
    }

    private fun setActions() {

        ivBack.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        tvDone.setOnClickListener(this)
        tv_add.setOnClickListener(this)
        tvTitle.text=getString(R.string.visited_friends)+" "+cityName
       recycler.layoutManager = LinearLayoutManager(currActivity)
       adapter = AdapterFriends(currActivity, friendList,null)
       recycler.adapter = adapter


    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack-> {
                onBackPressed()
            }
           R.id.tvDone-> {
                // Only selected friends are returned, and RESULT_OK is set even when none are
                // selected.
                var list= ArrayList<Friends>()
                list.addAll(friendList.filter {
                    it.isSelected
                })

                val returnIntent = Intent()
                returnIntent.putExtra("friendList", list as Serializable)
                setResult(Activity.RESULT_OK,returnIntent)
               onBackPressed()

           }
           R.id.tv_add-> {
             AddFriendsActivity.open(currActivity)
           }


        }
    }
    private fun getVisitedFriends() {
        // Page 1 uses the swipe spinner, while later pages show the load_more footer instead.
        if(page==1)
        refresh.isRefreshing = true
        else
            load_more.visibility=View.VISIBLE
        isLoading=true
        // Captures the page being asked for, so a response that arrives after onRefresh has reset
        // page is dropped once its indicator is hidden.
        val requestPage = page
        val friendsRequestCall = APIClient.getClientV2().getVisitedFriends(MyAppSession.getLocale(),cityId,page)
        val bodyCall = APIClient.getResponse(friendsRequestCall, currActivity,null,false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if(requestPage==1)
                    refresh.isRefreshing = false
                else
                    load_more.visibility=View.GONE
                if (requestPage != page)
                    return
                isLoading=false
                // A failed later page steps back; for example, page 3 fails, page becomes 2, and
                // the next scroll asks for 3 again.
                if (response == null && page > 1)
                    page = page - 1


                if (response != null) {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        var data = jsonObject.optJSONObject("data")
                        // A missing "data" object throws here, and the catch below leaves the list
                        // unchanged.
                        totalCount = data!!.optInt("total")
                        val listType = object : TypeToken<ArrayList<Friends>>() {}.type
                        val Friends = Gson().fromJson<ArrayList<Friends>>(data!!.optString("data"), listType)
                        // Page 1 replaces the list, and later pages are appended to it.
                        if(page==1)
                            friendList.clear()
                        friendList.addAll(Friends)
                        adapter.notifyDataSetChanged()
                        checkSize()

                    } catch (e: Exception) {
                        e.printStackTrace()


                    }

                }
            }
        })
        // The request was not sent, so reset the loading indicators
        if(!bodyCall)
        {
            if(page==1)
                refresh.isRefreshing = false
            else {
                load_more.visibility=View.GONE
                // Undoes the increment made by onLoadMore, because that page was never requested.
                page=page-1
            }
            isLoading=false

        }

    }
    /**
     * Shows the empty placeholder with the city name when no friends are held.
     */
    fun checkSize() {
        if (friendList!!.size > 0) {
            ll_empty.visibility = View.GONE
        } else {
            ll_empty.visibility = View.VISIBLE

            tv_empty.text = getString(R.string.no_visited_friends) + " " + cityName

        }

    }
    /**
     * Also called by the swipe gesture, so a refresh always restarts from page 1 with an empty
     * list.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        friendList.clear()
        adapter.notifyDataSetChanged()
        getVisitedFriends()
    }
    private fun setLoadMoreListener() {

        val layoutManager = recycler.getLayoutManager() as LinearLayoutManager
        recycler.setOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {


            override fun onLoadMore(currPage: Int, totalItemsCount: Int, view: RecyclerView) {
                if (!isLoading) {
                    // With 20 held and a total of 45, the next page is fetched; once 45 are held,
                    // scrolling fetches nothing more.
                    if (friendList!!.size < totalCount) {

                        page=page+1

                        getVisitedFriends()
                    }

                }
            }
        })
    }

}
