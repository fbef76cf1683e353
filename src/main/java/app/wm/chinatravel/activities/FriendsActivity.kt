/*
 * Shows a paged, searchable list of friends fetched from the server, in a mode set by the "type"
 * extra. Mode 2 queries user search, other modes query the friends list, and mode 3 shows a Done
 * button that returns the selected friends as a result. onCreate wires the views, then onRefresh
 * resets paging and calls getFriends. Scrolling raises page and calls getFriends again while fewer
 * items than the server total are held. The shared `call` field marks the newest request so that
 * older replies are skipped.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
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
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_friends.*

import org.json.JSONObject

import retrofit2.Call

class FriendsActivity : LocalizeActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var adapter: AdapterFriends
    private val currActivity: Activity = this
    /**
     * Page numbers start at 1. Page 1 replaces the list and uses the swipe spinner, while later
     * pages append and use the footer.
     */
    private var page = 1
    /**
     * Server-reported total from data.total. Load-more stops once friendList holds this many, and
     * onRefresh sets it back to 0.
     */
    private var totalCount = 0
    /**
     * Assigned by every getFriends run. onCreate's onRefresh sets it before the search timer can
     * call cancel on it.
     */
    private lateinit var call: Call<String>
    /**
     * Stops the scroll listener from starting a second page request while one is in flight.
     */
    private var isLoading = false
    private var friendList = ArrayList<Friends>()
    private var terms = ""
    var type = 1
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends)

        type = intent.getIntExtra("type", 1);

        setActions()
        onRefresh()
        setLoadMoreListener()
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        ivFriends.setOnClickListener(this)
        tvDone.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        if (type == 3) {
            tvDone.visibility = View.VISIBLE
        } else {
            ivFriends.visibility = View.VISIBLE
        }

        recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFriends(currActivity, friendList, null)
        recycler.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // terms is already set by onTextChanged. Exactly one trimmed character schedules
                // no search, so "a" waits while "ab" or an emptied box refreshes.
                if (terms.length != 1) {
                    // Debounce: refresh the list once typing pauses
                    timer = Timer()
                    timer?.schedule(object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                // Drops the pending request first, so its reply no longer matches
                                // `call` and is ignored.
                                call.cancel()
                                onRefresh()
                            }
                        }
                    }, 600)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke cancels the earlier timer, so only the last edit within 600 ms
                // triggers a refresh.
                terms = s.toString().trim { it <= ' ' }
                timer?.cancel()
            }
        })

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvDone -> {
                val friendListFinal = ArrayList<Friends>()
                friendList.filter { it.isSelected }.forEach { friendListFinal.add(it) }

                val intent = Intent()
                // The selected friends go back to the caller under "friendList" with RESULT_OK.
                intent.putExtra("friendList", friendListFinal as Serializable)
                setResult(RESULT_OK, intent)
                onBackPressed()
            }
            R.id.ivFriends -> AddFriendsActivity.open(currActivity)
        }
    }

    private fun getFriends() {
        if (page == 1)
            refresh.isRefreshing = true
        else
            load_more.visibility = View.VISIBLE
        isLoading = true
        // Mode 2 searches users by terms, and every other mode lists friends filtered by terms.
        call = if (type == 2) {
            APIClient.getClientV2().searchUser(MyAppSession.locale, page, 1, terms)
        } else {
            APIClient.getClientV2().getFriends(MyAppSession.locale, page, terms)
        }
        // Page and call are captured so the callback can tell whether a newer request has replaced
        // this one.
        val requestPage = page
        val requestCall = call
        // When getResponse returns false, the else branch below clears the spinner or footer and
        // isLoading itself.
        if (!APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (requestCall !== this@FriendsActivity.call) {
                        // A reply that a newer request has replaced only clears its own footer.
                        if (requestPage != 1) load_more.visibility = View.GONE
                        return
                    }
                    if (page == 1)
                        refresh.isRefreshing = false
                    else
                        load_more.visibility = View.GONE
                    isLoading = false
                    if (response != null) {
                        try {
                            // Expects an object whose "data" holds "total" and a nested "data"
                            // array of friends.
                            val jsonObject = JSONObject(response.toString()).optJSONObject("data")
                            totalCount = jsonObject.optInt("total")
                            val listType = object : TypeToken<java.util.ArrayList<Friends>>() {}.type
                            val list: java.util.ArrayList<Friends> = Gson().fromJson(jsonObject.optString("data"), listType)

                            // A first page replaces the list, and later pages append to it.
                            if (page == 1) friendList.clear()
                            friendList.addAll(list)
                            adapter.notifyDataSetChanged()

                            checkSize()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })) {
            if (page == 1)
                refresh.isRefreshing = false
            else
                load_more.visibility = View.GONE
            isLoading = false
        }
    }

    /**
     * Switches between the list and the "no friend" placeholder, depending on whether anything is
     * loaded.
     */
    fun checkSize() {
        if (friendList.size > 0)
            ll_empty.visibility = View.GONE
        else {
            ll_empty.visibility = View.VISIBLE
            tv_empty.text = getString(R.string.no_friend)
        }
    }

    /**
     * Stops any pending search timer so it cannot refresh after the activity is gone.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Clears the list before requesting page 1, so the placeholder state reflects only the fresh
     * result.
     */
    override fun onRefresh() {
        page = 1
        totalCount = 0
        friendList.clear()
        adapter.notifyDataSetChanged()
        getFriends()
    }

    private fun setLoadMoreListener() {
        // The listener's own page argument is ignored, and the activity's page field drives
        // paging.
        recycler.setOnScrollListener(object : EndlessRecyclerViewScrollListener(recycler.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // With totalCount 45 and 40 items shown, the next page loads. At 45 items no
                // further request is made.
                if (!isLoading && friendList.size < totalCount) {
                    this@FriendsActivity.page++
                    this@FriendsActivity.getFriends()
                }
            }
        })
    }

    companion object {
        /**
         * Mode 3 starts for a result with request code 128, so the caller receives friendList. The
         * other modes start normally.
         */
        fun open(currActivity: Activity, type: Int) {
            val intent = Intent(currActivity, FriendsActivity::class.java)
            intent.putExtra("type", type);
            if (type == 3) {
                currActivity.startActivityForResult(intent, 128);
            } else {
                currActivity.startActivity(intent)
            }
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }
}
