/*
 * Shows the user's friends from a paged remote API in a searchable list and tracks which friend
 * IDs are selected. The ID list given to create is read back in onCreateView, used by initRecycler
 * to pre-mark loaded rows, and reported through friendListener when selectedID runs. getFriends
 * fetches one page for the current page and terms. A non-empty page 1 replaces both lists, later
 * pages append, and the scroll listener raises page while fewer than totalCount friends are
 * loaded. Typing updates terms at once, and an 800 ms timer then reloads on the UI thread.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFilter
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.listeners.FriendListener
import app.wm.chinatravel.modal.Filter
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_filter.view.*

import org.json.JSONObject

class Fragment_Filter_Friends : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private lateinit var currContext: Context

    private lateinit var adapter: AdapterFilter

    /**
     * Same instance handed to AdapterFilter and never reassigned, so it is cleared and filled in
     * place for the adapter to see the changes.
     */
    private var arrFilter = ArrayList<Filter>()
    /**
     * Raw friends loaded so far; its size compared with totalCount decides whether another page is
     * requested.
     */
    private var arrFriends = ArrayList<Friends>()

    /**
     * Selected friend IDs, replaced in onCreateView by the list passed to create.
     */
    private var friendsID: ArrayList<Long> = arrayListOf()

    /**
     * 1-based page for the next getFriends call; reset to 1 by refresh and by every debounced
     * search.
     */
    var page = 1
    var isLoading = false
    /**
     * Set from the response's "total" field.
     */
    var totalCount = 0
    /**
     * Trimmed search text, updated on every keystroke before the debounce fires.
     */
    var terms = ""
    var timer: Timer? = null

    var friendListener: FriendListener? = null

    companion object {
        /**
         * The list is stored under "friendsList", the key onCreateView reads, so the fragment must
         * be built here or with that same argument.
         */
        fun create(friendsList: ArrayList<Long>): Fragment_Filter_Friends {
            val fragment = Fragment_Filter_Friends()
            val args = Bundle()
            args.putSerializable("friendsList", friendsList)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_filter, container, false)
        currActivity = activity!!
        currContext = context!!

        friendsID = arguments!!.getSerializable("friendsList") as ArrayList<Long>

        // The first load uses empty terms, so page 1 comes back unfiltered.
        getFriends(terms)
        setListener()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops a pending search task from touching the destroyed view.
        timer?.cancel()
        timer = null
    }

    /**
     * Updates friendsID from the rows currently in arrFilter; selections on rows not loaded stay.
     * friendListener must be set before this is called.
     */
    fun selectedID() {
        // Example: friendsID [5, 9] with loaded rows 5 (unselected) and 7 (selected) ends as [9,
        // 7].
        friendsID.removeAll(arrFilter.mapNotNull { it.id?.toLong() })

        for (filter in arrFilter) {
            if (filter.isSelected) {
                friendsID.add(filter.id!!.toLong())
            }
        }

        friendListener!!.selectedFriend(friendsID)
    }

    override fun onRefresh() {
        arrFilter.clear()
        page = 1
        totalCount = 0
        arrFriends.clear()
        getFriends(terms)
    }

    //region PRIVATE METHODS
    private fun initRecycler() {

        // Mark the friends that were already selected
        if (friendsID.size > 0) {

            // This only ever sets the flag to true and runs on every load, including rows from
            // earlier pages.
            for (filter in arrFilter) {
                if (isExists(filter.id!!.toLong())) {
                    filter.isSelected = true
                }
            }

        }

        // After the first load the adapter already wraps arrFilter, so it only needs notifying;
        // this return also keeps the scroll listener from being added twice.
        if (rootView.recycler.adapter != null) {
            adapter.notifyDataSetChanged()
            return
        }

        val layoutManager = LinearLayoutManager(currActivity)
        rootView.recycler.layoutManager = layoutManager
        adapter = AdapterFilter(currActivity, arrFilter, 3, this)
        rootView.recycler.adapter = adapter
        adapter.notifyDataSetChanged()
        rootView.recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener's own page argument is ignored in favour of the fragment's counter.
                // With totalCount 45, page 2 is requested at 20 loaded, page 3 at 40, and none at
                // 45.
                if (!isLoading && arrFriends.size < totalCount) {
                    this@Fragment_Filter_Friends.page = this@Fragment_Filter_Friends.page + 1
                    getFriends(terms)
                }
            }
        })
    }

    /**
     * Linear scan of friendsID, run once per loaded row.
     */
    private fun isExists(friend: Long): Boolean {
        for (l in friendsID) {
            if (friend == l) {
                return true
            }
        }

        return false
    }

    private fun setListener() {
        rootView.llSearch.setOnClickListener(this)
        rootView.refresh.setOnRefreshListener(this)

        rootView.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable) {

                // onTextChanged runs first and cancels the previous timer, so only the task from
                // the last keystroke survives 800 ms of quiet.
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on a background thread, so list and adapter work is moved
                        // to the UI thread.
                        currActivity.runOnUiThread(Runnable {
                            page = 1
                            // Three or more characters search, an empty field reloads everything,
                            // and one or two characters just empty the list without a request. For
                            // example, "ab" clears it and "abc" queries.
                            if (terms.length > 2) {
                                getFriends(terms)
                            } else if (terms.length == 0) {
                                getFriends(terms)
                            } else {
                                arrFilter.clear()
                                arrFriends.clear()
                                if (::adapter.isInitialized) {
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        })
                    }
                }, 800)
            }

            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p16: Int, p2: Int, p3: Int) {
                // Trim leading and trailing whitespace from the search text
                val str = p0.toString()
                var chrSequence = 0
                var staticIndex = 0
                var startIndex: Int = staticIndex
                var endIndex = str.length - 1
                // The start index moves forward past characters up to code 32, then the end index
                // moves back. For "  ab " that gives start 2 and end 3, so terms is "ab". An
                // all-blank string leaves start past end, which gives an empty result.
                while (startIndex <= endIndex) {
                    var index2: Int
                    if (chrSequence == 0) {
                        index2 = startIndex
                    } else {
                        index2 = endIndex
                    }

                    if (str.get(index2) <= 32.toChar()) {
                        staticIndex = 1
                    } else {
                        staticIndex = 0
                    }

                    if (chrSequence == 0) {
                        if (staticIndex == 0) {
                            chrSequence = 1
                        } else {
                            startIndex = startIndex + 1
                        }
                    } else if (staticIndex == 0) {
                        break
                    } else {
                        endIndex = endIndex - 1
                    }
                }

                val strLength = str.subSequence(startIndex, endIndex + 1).toString().toString()
                terms = strLength
                // This cancellation is what turns the timer into a debounce.
                if (timer != null) {
                    timer!!.cancel()
                }
            }

        })

    }

    //endregion

    //region CLICK
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.llSearch -> {

            }
        }
    }

    //endregion

    //region API

    fun getFriends(terms: String) {
        // Set before the request so load-more cannot queue a second one; the response resets it.
        isLoading = true

        val call = APIClient.getClientV2().getFriends(
            MyAppSession.locale,
            page,
            terms
        )
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // Page 1 comes from the initial load, a refresh or a search, so the swipe
                // indicator stops. Later pages hide the load_more footer instead.
                if (page == 1) {
                    rootView.refresh.isRefreshing = false
                } else {
                    rootView.load_more.visibility = View.GONE
                }

                isLoading = false

                if (response != null) {
                    try {
                        val res = JSONObject(response.toString())
                        val obj = res.optJSONObject("data")
                        // Expects a top-level "data" object that holds "total" and a nested "data"
                        // array of friends.
                        totalCount = obj.optInt("total")
                        val type = object : TypeToken<ArrayList<Friends>>() {}.type
                        val arr: ArrayList<Friends> = Gson().fromJson(obj.optString("data"), type)

                        if (arr != null && arr.size > 0) {
                            // Only a non-empty page 1 clears the lists; later pages append to
                            // them.
                            if (page == 1) {
                                arrFriends.clear()
                                arrFilter.clear()
                            }

                            arrFriends.addAll(arr)

                            val list = ArrayList<Filter>()

                            for (friends in arr) {
                                list.add(Filter().apply {
                                    // Filter ids are Ints, so userId is narrowed here and widened
                                    // back to Long when selections are read.
                                    id = friends.userId.toInt()
                                    name = friends.name
                                    image = friends.profileImage
                                })
                            }

                            arrFilter.addAll(list)

                            // set recycler
                            initRecycler()
                            view!!.ll_empty.visibility = View.GONE
                        } else {
                            arrFilter.clear()
                            arrFriends.clear()
                            if (::adapter.isInitialized) {
                                adapter.notifyDataSetChanged()
                            }

                            view!!.ll_empty.visibility = View.VISIBLE
                            view!!.tv_empty.text = getString(R.string.no_friend)
                        }
                    } catch (e: Exception) {
                        // Parse errors are printed and otherwise ignored, which leaves the lists
                        // as they were.
                        e.printStackTrace()
                    }
                }
            }
        })
    }
    //endregion
}
