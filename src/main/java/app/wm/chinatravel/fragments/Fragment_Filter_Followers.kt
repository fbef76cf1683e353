/*
 * Shows the user's followers, fetched page by page from the API, and lets the user search them and
 * tick rows. It reports the ticked ids back through a listener. The starting selection arrives as
 * a list of ids in the arguments. Each response turns Friends into Filter rows, and a row is
 * marked selected when its id is in that list. The fields page, totalCount, terms and isLoading
 * are shared by the search watcher, pull-to-refresh and the endless scroll listener, and
 * getFollowers reads them whenever it runs. The fragment needs the "followersList" argument that
 * create supplies.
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
import app.wm.chinatravel.listeners.FollowerListener
import app.wm.chinatravel.modal.Filter
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.fragment_filter.view.*

import org.json.JSONObject

import retrofit2.Call

class Fragment_Filter_Followers : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private lateinit var currContext: Context
    internal lateinit var adapter: AdapterFilter

    /**
     * arrFilter holds the rows the adapter shows. followerList holds the raw Friends for the
     * current search, and its size against totalCount decides whether another page exists.
     */
    internal var arrFilter = ArrayList<Filter>()
    internal var followerList = ArrayList<Friends>()
    /**
     * The selected ids: they start as the ids passed to create and are rewritten by selectedID.
     */
    private var followerID = ArrayList<Long>()

    /**
     * The "total" value from the latest response.
     */
    var totalCount = 0
    /**
     * One-based page to request next. Page 1 replaces the rows and uses the pull-to-refresh
     * spinner.
     */
    var page = 1
    var terms = ""
    /**
     * True from request until response, so endless scrolling does not start a second request.
     */
    var isLoading = false

    /**
     * Debounce timer for search, replaced after every text change.
     */
    var timer: Timer? = null

    var followerListener: FollowerListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_filter, container, false)
        currActivity = activity!!
        currContext = context!!

        followerID = arguments!!.getSerializable("followersList") as ArrayList<Long>

        // The first load sends empty terms.
        getFollowers(terms)
        setListener()

        return rootView
    }


    /**
     * Updates the selection from the rows shown, keeping ids whose rows a search hid, and hands it
     * to the listener, which must be set before this runs.
     */
    fun selectedID() {
        // For example, with selection [5, 9] and rows 5 and 7 shown with only 7 ticked, 5 is
        // removed and 7 added, giving [9, 7].
        followerID.removeAll(arrFilter.mapNotNull { it.id?.toLong() })
        for (d in arrFilter) {
            if (d.isSelected == true) {
                followerID.add(d.id!!.toLong())
            }
        }

        followerListener!!.selectedFollower(followerID)
    }


    override fun onDestroyView() {
        // Cancels a pending search, whose task would touch rootView after the view is gone.
        timer?.cancel()
        super.onDestroyView()
    }

    override fun onRefresh() {
        // Resets paging so the next response is treated as page 1 and replaces the rows.
        arrFilter.clear()

        page = 1
        totalCount = 0
        followerList.clear()
        getFollowers(terms)
    }

    private fun initRecycler() {
        if (followerID.size > 0) {
            // Every row in arrFilter is checked, including rows from earlier pages, each time a
            // response arrives.
            arrFilter.forEach { x ->
                if (isExists(x.id!!.toLong()) == true) {
                    x.isSelected = true
                }
            }
        }

        val layoutManager = LinearLayoutManager(currActivity)
        rootView.recycler.layoutManager = layoutManager

        // The adapter is rebuilt on every response over the same arrFilter list.
        adapter = AdapterFilter(currActivity, arrFilter, 4, this)
        rootView.recycler.adapter = adapter
        adapter.notifyDataSetChanged()

        // Clears the old listener first, so repeated calls do not stack listeners that would each
        // request pages.
        rootView.recycler.clearOnScrollListeners()
        rootView.recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            // Ignores the listener's own page argument and advances the fragment's counter
            // instead. For example, 20 loaded of a total of 45 requests the next page.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (isLoading == false) {
                    if (followerList.size < totalCount) {
                        this@Fragment_Filter_Followers.page++
                        getFollowers(terms)
                    }
                }
            }
        })
    }

    /**
     * A linear scan of the selected ids.
     */
    private fun isExists(friend: Long): Boolean {
        val len = followerID.size
        for (i in 0 until len) {
            if (friend == followerID.get(i)) {
                return true
            }
        }
        return false
    }

    private fun setListener() {
        rootView.llSearch.setOnClickListener(this)
        rootView.refresh.setOnRefreshListener(this)

        rootView.etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trims every character up to and including a space, so whitespace and control
                // characters are removed from both ends.
                terms = s.toString().trim({ it <= ' ' })
                // Each keystroke cancels the pending search, so only the last change's timer
                // fires.
                timer?.cancel()

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Debounce typing: search 800 ms after the last change
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        // Timer tasks run on a background thread, so the UI work is posted to the
                        // main thread.
                        currActivity.runOnUiThread {
                            page = 1
                            // Three or more characters search, and empty text reloads everything.
                            // One or two characters, such as "ab", clear the list without a
                            // request.
                            if (terms.length > 2) {
                                getFollowers(terms)
                            } else if (terms.length == 0) {
                                getFollowers(terms)
                            } else {
                                arrFilter.clear()
                                followerList.clear()
                                if (::adapter.isInitialized) {
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }, 800)
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
        }
    }

    internal fun getFollowers(terms: String) {
        // Page 1 shows the refresh spinner and later pages show the load_more footer. onResponse
        // checks page again to hide the same one.
        if (page == 1) {
            rootView.refresh.isRefreshing = true
        } else {
            rootView.load_more.visibility = View.VISIBLE
        }

        isLoading = true
        val call: Call<String> = APIClient.getClientV2().getFollowers(MyAppSession.getLocale(), page, terms)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (page == 1) {
                    rootView.refresh.isRefreshing = false
                } else {
                    rootView.load_more.visibility = View.GONE
                }

                isLoading = false

                // On a null response only the spinner or footer is reset, and the lists stay
                // unchanged.
                if (response != null) {
                    try {
                        val jsonObject: JSONObject = JSONObject(response.toString())
                        val jsonData: JSONObject = jsonObject.optJSONObject("data")
                        // The expected response shape is data.total plus data.data, which holds an
                        // array of Friends.
                        totalCount = jsonData.optInt("total")

                        val type: Type = object : TypeToken<ArrayList<Friends>>() {}.type
                        val list: ArrayList<Friends> = Gson().fromJson(jsonData.optString("data"), type)
                        if (list != null && list.size > 0) {

                            // Page 1 replaces the rows, and later pages append to them.
                            if (page == 1) {
                                followerList.clear()
                                arrFilter.clear()
                            }

                            followerList.addAll(list)

                            list.forEach { x ->
                                val filter = Filter()
                                // The row id comes from fromUserId, narrowed to Int.
                                filter.id = x.fromUserId.toInt()
                                filter.name = x.name
                                filter.image = x.profileImage
                                arrFilter.add(filter)
                            }

                            initRecycler()

                            view!!.ll_empty.visibility = View.GONE
                        } else {

                            // An empty result clears every row and shows the empty view, whatever
                            // page was requested.
                            arrFilter.clear()
                            followerList.clear()
                            if (::adapter.isInitialized) {
                                adapter.notifyDataSetChanged()
                            }

                            view!!.ll_empty.visibility = View.VISIBLE
                            view!!.tv_empty.text = getString(R.string.no_friend)
                        }
                    } catch (e: Exception) {
                        // Parse errors are printed and ignored, and the spinner was already reset
                        // above.
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    companion object {
        /**
         * Puts the selected ids into the arguments that onCreateView reads.
         */
        fun create(followersList: ArrayList<Long>): Fragment_Filter_Followers {
            val fragment = Fragment_Filter_Followers()
            val args = Bundle()
            args.putSerializable("followersList", followersList)
            fragment.setArguments(args)
            return fragment
        }
    }
}
