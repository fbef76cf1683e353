/*
 * Shows a searchable, selectable list of hashtags fetched from the server and reports the chosen
 * ids to a HashTagListener. onCreateView seeds the chosen id list from the fragment arguments,
 * starts the fetch, then builds the RecyclerView and its listeners. The response handler turns
 * each HashTag into a Filter row, marks it selected when its id is already chosen, stores the rows
 * in MyAppPreferences and refreshes the adapter. Typing in the search box only narrows what the
 * adapter shows, while selectedID merges the rows' selection back into the id list that the fetch,
 * the adapter and the selection step all share.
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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterHashTagFilter
import app.wm.chinatravel.listeners.HashTagListener
import app.wm.chinatravel.modal.Filter
import app.wm.chinatravel.modal.HashTag
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer

import org.json.JSONObject

class Fragment_Filter_HashTag : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Inflated in onCreateView; the fetch callback and every view lookup go through it, so it must
     * be set before getHashTag runs.
     */
    private lateinit var rootView: View
    private lateinit var adapter: AdapterHashTagFilter

    var hashTagListener: HashTagListener? = null

    /**
     * Rows given to the adapter in initRecycler, one Filter per fetched HashTag, rebuilt on each
     * non-empty response.
     */
    private var arrFilter = ArrayList<Filter>()
    /**
     * Raw HashTags from the server, from which the arrFilter rows are built.
     */
    private var hashTagList = ArrayList<HashTag>()
    /**
     * Ids of chosen hashtags, seeded from the "hashTagList" argument and read by isExists to
     * preselect rows.
     */
    private var hashTagID = ArrayList<String>()

    lateinit var mLayout: LinearLayoutManager
    private lateinit var currActivity: Activity
    private lateinit var currContext: Context

    /**
     * True while a request is in flight, so onLoadMore does not start a second one.
     */
    var isLoading = false
    var page = 1
    var terms = ""

    /**
     * Sent to the API unchanged with every request.
     */
    var trendingOnly = 0
    /**
     * Trimmed search text from the EditText, later applied through adapter.filter.
     */
    var myTerms = ""
    var timer: Timer? = null

    companion object {
        /**
         * Stores the ids under "hashTagList"; onCreateView reads that key with !!, so a fragment
         * built without this argument throws there.
         */
        fun create(hashTagList: java.util.ArrayList<String>): Fragment_Filter_HashTag {
            val fragmentFirst = Fragment_Filter_HashTag()
            val args = Bundle()
            args.putStringArrayList("hashTagList", hashTagList)
            fragmentFirst.arguments = args
            return fragmentFirst
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_filter, container, false)
        currActivity = activity!!
        currContext = context!!
        hashTagID = arguments!!.getStringArrayList("hashTagList")!!
        // Started before initRecycler, yet its response handler uses adapter, so the handler must
        // not run until initRecycler has assigned it.
        getHashTag(terms)
        initRecycler()
        setListener()
        return rootView
    }

    /**
     * Updates the id list from the filters shown, keeping ids whose rows a search hid, and passes
     * it on; hashTagListener must be set first or this throws.
     */
    fun selectedID() {
        // Example: ids [a, b, x] with rows a (selected) and b (not) become [x] after this removal
        // and [x, a] after the loop; mapNotNull skips rows without an id.
        hashTagID.removeAll(arrFilter.mapNotNull { it.hashTagID })
        for (filter in arrFilter) {
            if (filter.isSelected) {
                hashTagID.add(filter.hashTagID!!)
            }
        }
        hashTagListener!!.selectedHashTag(hashTagID)
    }

    /**
     * Clears both lists, then refetches with the current terms; with page at 1 the response stops
     * the swipe spinner and replaces the rows.
     */
    override fun onRefresh() {
        arrFilter.clear()
        hashTagList.clear()
        getHashTag(terms)
    }

    private fun initRecycler() {
        // Preselects rows already present; rows built later get isSelected in the response handler
        // instead.
        if (hashTagID.size > 0) {
            for (filter in arrFilter) {
                if (isExists(filter.hashTagID!!)) {
                    filter.isSelected = true
                }
            }
        }

        mLayout = LinearLayoutManager(currActivity)
        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = mLayout
        adapter = AdapterHashTagFilter(currActivity, arrFilter, this)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : EndlessRecyclerViewScrollListener(mLayout) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Fetches again only when no request is running and at most five hashtags are
                // held; for example 3 held triggers a fetch, 6 does not.
                if (!isLoading && hashTagList.size <= 5) {
                    getHashTag(terms)
                }
            }
        })
    }

    /**
     * Linear scan of hashTagID by string equality; returns true on the first match and false for
     * an empty list.
     */
    private fun isExists(hashTag: String): Boolean {
        for (i in hashTagID.indices) {
            if (hashTag == hashTagID[i]) {
                return true
            }
        }
        return false
    }

    private fun setListener() {
        rootView.findViewById<LinearLayout>(R.id.llSearch).setOnClickListener(this)
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)
        rootView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                // The trim drops leading and trailing characters at or below a space, so "  tea "
                // becomes "tea".
                myTerms = charSequence.toString().trim { it <= ' ' }
                adapter.notifyDataSetChanged()

            }

            override fun afterTextChanged(editable: Editable) {
                // Filtering runs once the edit is complete, using the text saved in onTextChanged.
                adapter.filter(myTerms)
                adapter.notifyDataSetChanged()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {


        }
    }

    private fun getHashTag(terms: String) {
        // Set before the call and cleared in the callback, which keeps onLoadMore from firing a
        // request meanwhile.
        isLoading = true
        val call = APIClient.getClientV2().getHashTag(MyAppSession.locale, terms, trendingOnly)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // Page 1 is a pull-to-refresh load, so its spinner is stopped; any other page
                // hides the load_more footer instead.
                if (page == 1) {
                    rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                } else {
                    rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                }
                // Cleared on every response, including a null one, so onLoadMore can ask again.
                isLoading = false
                if (response != null) {
                    try {
                        val obj = JSONObject(response)
                        val type = object : TypeToken<java.util.ArrayList<HashTag>>() {}.type
                        // The "data" field is parsed as a JSON array of HashTag; a malformed
                        // response lands in the catch below and leaves the lists as they were.
                        val list = Gson().fromJson<java.util.ArrayList<HashTag>>(obj.optString("data"), type)
                        if (list != null && list.size > 0) {
                            // Page 1 replaces earlier rows and the stored hashtags instead of
                            // appending to them.
                            if (page == 1) {
                                arrFilter.clear()
                                hashTagList.clear()
                                MyAppPreferences.getInstance(currActivity).clearHashTag()
                            }

                            hashTagList.addAll(list)

                            for (hashTag in hashTagList) {
                                val filter = Filter()
                                // A null id throws here; the catch prints it and the rest of this
                                // response is dropped, keeping the rows added so far.
                                filter.hashTagID = hashTag.id!!
                                // Keeps earlier choices across reloads: a row starts selected when
                                // its id is already in hashTagID.
                                filter.isSelected = isExists(filter.hashTagID!!)
                                filter.name = hashTag.tagName
                                arrFilter.add(filter)
                            }

                            // Any stored set is cleared first, so preferences end up holding
                            // exactly the current arrFilter.
                            if (MyAppPreferences.getInstance(currActivity).hashTag != null) {
                                MyAppPreferences.getInstance(currActivity).clearHashTag()
                            }
                            MyAppPreferences.getInstance(currActivity).saveHashTag(arrFilter)
                            // Resets the adapter to an empty term so every new row is shown.
                            adapter.filter("")
                            adapter.notifyDataSetChanged()
                            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                        } else {
                            arrFilter.clear()
                            hashTagList.clear()
                            adapter.notifyDataSetChanged()
                            rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                            rootView.findViewById<TextView>(R.id.tv_empty).text = getString(R.string.no_hash_tag_found)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })


    }
}
