/*
 * Shows tags fetched page by page from an API as selectable filter rows, pre-selects the ids
 * passed in its arguments, and reports the chosen ids through categoryListener. getTags requests
 * one page for the current terms and page. Its callback fills tagList and arrFilter, clearing both
 * on page 1, then calls initRecycler to mark preselected rows and show them. Pull-to-refresh,
 * endless scrolling and a debounced search box all lead to getTags, and they share the page, terms
 * and isLoading fields. selectedID merges the rows' selections into tagID.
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
import app.wm.chinatravel.adapters.AdapterFilter
import app.wm.chinatravel.listeners.CategoryListener
import app.wm.chinatravel.modal.Filter
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class Fragment_Filter_Category : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    var categoryListener: CategoryListener? = null
    /**
     * Set true when a request starts and false only when a non-null response arrives; onLoadMore
     * skips paging while it is true.
     */
    var isLoading = false
    /**
     * One-based page for the next request: page 1 replaces the list, later pages append to it.
     */
    var page = 1
    /**
     * Total count reported by the server; paging stops once tagList holds that many items.
     */
    var totalCount = 0
    /**
     * Trimmed search text, written on every keystroke by onTextChanged.
     */
    var terms = ""
    private lateinit var currActivity: Activity
    private lateinit var currContext: Context
    private var arrFilter = ArrayList<Filter>()
    private lateinit var adapter: AdapterFilter
    private lateinit var rootView: View
    /**
     * Raw models received so far, used to compare against totalCount.
     */
    private var tagList: ArrayList<TagsModel> = ArrayList()
    /**
     * Selected ids, seeded from the arguments and kept across searches and pages.
     */
    private var tagID = ArrayList<Int>()
    /**
     * Latest debounce timer; each keystroke and onDestroyView cancel it.
     */
    var timer: Timer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_filter, container, false)
        currActivity = activity!!
        currContext = context!!
        val bundle = this.arguments!!
        // Precondition: the arguments must carry "tagList", as create() provides; otherwise this
        // line throws.
        tagID= bundle.getIntegerArrayList("tagList") as ArrayList<Int>
        getTags(terms)
        setListener()
        return rootView
    }

    companion object {
        fun create(tagList: ArrayList<Int>): Fragment_Filter_Category {
            val f = Fragment_Filter_Category()
            val args = Bundle()
            // Stored under the same key that onCreateView reads back.
            args.putIntegerArrayList("tagList", tagList)
            f.arguments = args
            return f
        }
    }

    /**
     * Updates tagID from the rows shown; ids picked before a search hid their rows stay.
     * categoryListener must be set before this is called.
     */
    fun selectedID(){
        // Removing every shown id and then re-adding the selected ones means unchecking a visible
        // row drops its id, while ids outside the current rows are untouched. Example: tagID
        // [1,5], rows 1,2,3 with only 2 selected, gives [5,2].
        tagID.removeAll(arrFilter.mapNotNull { it.id })

        for(model in arrFilter){
            if(model.isSelected){
                tagID.add(model.id!!)
            }
        }

        categoryListener!!.selectedCategory(tagID)
    }

    override fun onRefresh() {
        arrFilter.clear()
        tagList.clear()
        // Resetting page and totalCount makes the callback treat the response as a fresh first
        // page.
        page = 1
        totalCount = 0
        getTags(terms)
    }

    private fun initRecycler() {
        // Each response builds new Filter rows, so rows whose id is in tagID are marked selected
        // here, keeping earlier choices visible across pages and searches.
        if(tagID.size>0){
            for (model in arrFilter){
                if(isExists(model.id!!)){
                    model.isSelected = true
                }
            }
        }

        val recycler = rootView.findViewById<RecyclerView>(R.id.recycler)
        // The layout manager, adapter and scroll listener are installed only on the first call;
        // later calls just refresh, so no duplicate scroll listeners pile up.
        if (recycler.adapter != null) {
            adapter.notifyDataSetChanged()
            return
        }

         val layoutManager = LinearLayoutManager(currActivity)

        rootView.findViewById<RecyclerView>(R.id.recycler).layoutManager = layoutManager

        adapter =
            AdapterFilter(currActivity, arrFilter, 2, this)
        rootView.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter.notifyDataSetChanged()
        rootView.findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(layoutManager) {
            // The listener's page argument is ignored; the fragment's own page is advanced
            // instead. Example: totalCount 45 with 20 tags loaded requests page 2.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (!isLoading) {
                    if (tagList.size < totalCount) {
                        this@Fragment_Filter_Category.page++
                        getTags(terms)
                    }
                }
            }
        })

    }

    /**
     * Linear scan of tagID, run once for each row in initRecycler.
     */
    private fun isExists(tag: Int): Boolean {
        var isExist = false
        for (item in tagID) {
            if (item != null && tag == item) {
                isExist = true
                break
            }
        }
        return isExist
    }

    private fun setListener() {
        rootView.findViewById<LinearLayout>(R.id.llSearch).setOnClickListener(this)
        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener(this)

        rootView.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

                // Debounce: search only after typing has paused
                val t = Timer()
                timer = t
                // onTextChanged cancels the previous timer on each keystroke, so only a pause of
                // 800 ms with no typing lets this task run.
                t.schedule(object : TimerTask() {
                    override fun run() {
                        t.cancel()
                        // The task runs on the timer's thread, so UI work is posted to the main
                        // thread and skipped if the view is already gone.
                        currActivity.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            page = 1
                            // Three or more characters, or an empty box, trigger a fetch. One or
                            // two characters clear the list without a request: "ab" clears, "abc"
                            // searches, and "" loads all tags.
                            if(terms.length>2){
                                getTags(terms)
                            }else if(terms.isEmpty()){
                                getTags(terms)
                            }else{
                                arrFilter.clear()
                                tagList.clear()
                                if (::adapter.isInitialized) {
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }, 800)

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Trims leading and trailing characters up to and including the space.
                terms = s.toString().trim { it <= ' ' }
                if (timer != null) {
                    timer!!.cancel()
                }
            }
        })
    }

    override fun onDestroyView() {
        timer?.cancel()
        super.onDestroyView()
    }

    override fun onClick(view: View?) {
        val id = view!!.id
        when (id) {
        }
    }

    fun getTags(terms: String) {
         isLoading = true
        // The request carries the session locale, the current terms and the current page.
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(),terms,page)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {

                    // A first page ends the pull-to-refresh spinner; later pages hide the
                    // load-more footer.
                    if (page == 1) {
                        rootView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                    } else {
                        rootView.findViewById<LinearLayout>(R.id.load_more).visibility = View.GONE
                    }
                    isLoading = false
                    try {
                        val mainObject = JSONObject(response)
                        // The "data" object holds "total" and a nested "data" array, whose JSON
                        // text Gson parses into TagsModel items.
                        val obj = mainObject.getJSONObject("data")
                            totalCount = obj.optInt("total")
                            val listType = object : TypeToken<ArrayList<TagsModel>>() {

                            }.type
                            val tempList: ArrayList<TagsModel>? = Gson().fromJson(obj.optString("data"), listType)

                            // Any empty or missing page, whatever its number, clears both lists
                            // and shows the empty message.
                            if (tempList != null && tempList.size > 0) {
                                if (page == 1) {
                                    arrFilter.clear()
                                    tagList.clear()
                                }
                                tagList.addAll(tempList)

                                for (model in tempList){
                                    var category = Filter()
                                    category.id = model.id
                                    category.name = model.tagName
                                    category.image = model.image
                                    arrFilter.add(category)
                                }

                                initRecycler()
                                view!!.findViewById<LinearLayout>(R.id.ll_empty).visibility =
                                    View.GONE

                            } else {
                                arrFilter.clear()
                                tagList.clear()
                                if (::adapter.isInitialized) {
                                    adapter.notifyDataSetChanged()
                                }
                                rootView.findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                                view!!.findViewById<TextView>(R.id.tv_empty).text =
                                    getString(R.string.no_category_found)
                            }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }
        })
    }

}
