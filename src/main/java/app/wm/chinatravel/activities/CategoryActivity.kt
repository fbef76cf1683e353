/*
 * Lists tags in a flow layout, page by page, and saves the user's chosen tag ids to the server.
 * getTags fills tagsList and puts an "All" entry ahead of each page, and onLoadMore asks for the
 * next page from the scroll callback. On submit, the chosen ids go to saveTags, which stores them
 * in the local FeedActions and user details. It then either hands the chosen tags back to the
 * caller (edit mode) or restarts at HomeActivity. isLoading, page and totalCount are shared by
 * getTags and onLoadMore, so a page is not requested while another is loading.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterAllTags
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.TagsModel
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.RecyclerViewScrollListener

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager

import java.io.Serializable

import org.json.JSONObject

class CategoryActivity : LocalizeActivity(), View.OnClickListener, RecyclerViewScrollListener {
    private val currActivity: Activity = this
    /**
     * Read from the extra in onCreate. In edit mode, saved tags are pre-ticked and a successful
     * save returns a result instead of opening HomeActivity.
     */
    private var isEdit = false
    /**
     * The adapter holds this same list object, so it is changed in place and followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private var tagsList: ArrayList<TagsModel> = ArrayList()
    private lateinit var adapter: AdapterAllTags
    private var isLoading = false
    private var totalCount = 0
    /**
     * Starts at 1 and is rolled back when a request fails, so the next onLoadMore asks for the
     * same page again.
     */
    private var page = 1

    companion object {
        fun open(activity: Activity, isEdit: Boolean) {
            val intent = Intent(activity, CategoryActivity::class.java)
            intent.putExtra("isEdit", isEdit)
            // Request code 453 lets the caller pick out the edit-mode result that carries tagList.
            activity.startActivityForResult(intent, 453)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        isEdit = intent.getBooleanExtra("isEdit", false)
        setActions()
        getTags()
    }

    private fun setActions() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSubmit).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSkip).setOnClickListener(this)

        // Fills the "---" placeholder in the heading string with R.string.i.
        findViewById<CircularBoldTextView>(R.id.tvThings).text = getString(R.string.things_i_like).replace("---", getString(R.string.i))

        val layoutManager = FlowLayoutManager()
        layoutManager.isAutoMeasureEnabled = true
        findViewById<RecyclerView>(R.id.rvTags).layoutManager = layoutManager
        adapter = AdapterAllTags(currActivity, tagsList, this)
        findViewById<RecyclerView>(R.id.rvTags).adapter = adapter

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> onBackPressed()
            R.id.llSkip -> {
                val intent = Intent(currActivity, HomeActivity::class.java)
                // These flags clear the whole task, so HomeActivity is left as its only activity
                // and Back does not return to this flow.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            }
            R.id.btnSubmit -> {
                // Collects the ids of ticked real tags; every "All" entry is left out by name,
                // however many pages added one.
                val tagsIdList = tagsList.filter { it.isSelected && it.tagName != getString(R.string.all) }.map { it.id }
                if (tagsIdList.size > 0) {
                    saveTags(tagsIdList as ArrayList<Int>)
                } else {
                    // nothing selected: drop the "All" entries and save every tag
                    val tagsIdList1 = tagsList.filter { it.tagName == getString(R.string.all) }
                    tagsIdList1.forEach {
                        tagsList.remove(it)
                    }
                    adapter.notifyDataSetChanged()
                    // For example, with loaded tags 4, 7 and 9 and none ticked, this saves [4, 7,
                    // 9]; removing the "All" entries first keeps their ids out of the list.
                    val tagsIdList2 = tagsList.map { it.id }
                    saveTags(tagsIdList2 as ArrayList<Int>)
                }
            }
        }
    }

    private fun getTags() {
        isLoading = true
        // isLoading is set before the call, so onLoadMore skips while this request runs.
        val call = APIClient.getClientV2().getTags(MyAppSession.getLocale(), "", page)
        val flag = APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                isLoading = false
                if (data != null) {
                    try {
                        val response = JSONObject(data)
                        val response_data = response.optJSONObject("data")
                        // Compared with the number of real tags held, not counting the "All" entries.
                        // For example, total 50 and 20 tags on page 1 gives 20, which is
                        // below 50, so page 2 loads.
                        totalCount = response_data.optInt("total")
                        // A missing "data" object or array throws, and the catch below leaves the
                        // list unchanged.
                        val jsonArray = response_data.getJSONArray("data")
                        val typeToken = object : TypeToken<ArrayList<TagsModel>>() {}.type
                        val tempList = Gson().fromJson<ArrayList<TagsModel>>(jsonArray.toString(), typeToken)
                        if (tempList != null) {
                            // In edit mode, ticks each fetched tag whose id is in the locally
                            // saved FeedActions tags; a FeedActions created here is not saved.
                            if (isEdit) {
                                val feedActions = MyAppPreferences.getInstance(currActivity).feedActions ?: FeedActions()
                                if (feedActions.tags == null)
                                    feedActions.tags = ArrayList()
                                val oldSelectedList = tempList.filter { (feedActions.tags as ArrayList<Int>).contains(it.id) }
                                oldSelectedList.forEach {
                                    it.isSelected = true
                                }
                            }

                            // Only page 1 starts a fresh list; later pages append after the
                            // existing tags, each behind its own "All" entry.
                            if (page == 1) tagsList.clear()

                            val emptyModel = TagsModel()  //leading "All" entry
                            emptyModel.tagName = getString(R.string.all)
                            // Outside edit mode every tag starts ticked, "All" included
                            if (!isEdit) (tempList + emptyModel).forEach { it.isSelected = true }
                            tagsList.add(emptyModel)

                            tagsList.addAll(tempList)
                            adapter.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // A null response rolls the page back so the next scroll asks for it again.
                    page--
                }
            }
        })
        // When getResponse returns false, loading is cleared and the page is rolled back here, as
        // for a failed request.
        if (!flag) {
            isLoading = false
            page--
        }
    }

    private fun saveTags(selectedTagsIdList: ArrayList<Int>) {
        val call = APIClient.getClientV2().saveTags(MyAppSession.getLocale(), selectedTagsIdList)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                // On a non-null response, marks the stored user as having chosen categories and
                // overwrites the saved FeedActions tags with exactly the ids sent.
                data?.let {
                    val user = MyAppPreferences.getInstance(currActivity).userDetails
                    user!!.isInterestedCategoriesAdded = 1
                    MyAppPreferences.getInstance(currActivity).saveUserDetails(user)
                    val feedActions = MyAppPreferences.getInstance(currActivity).feedActions ?: FeedActions()
                    if (feedActions.tags == null)
                        feedActions.tags = ArrayList()
                    (feedActions.tags as ArrayList<Int>).clear()
                    (feedActions.tags as ArrayList<Int>).addAll(selectedTagsIdList)
                    MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)

                    if (isEdit) {
                        // Returns, under tagList with RESULT_OK, the TagsModel objects whose ids
                        // were sent.
                        val selectedList = tagsList.filter { selectedTagsIdList.contains(it.id) }.map { it }
                        val intent = Intent()
                        intent.putExtra("tagList", selectedList as Serializable)
                        setResult(Activity.RESULT_OK, intent)
                        onBackPressed()
                    } else {
                        val intent = Intent(currActivity, HomeActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                    }

                }
            }
        })
    }

    override fun onLoadMore() {
        // Loads the next page only when no request is pending and fewer real tags are held than the
        // server total.
        if (!isLoading && tagsList.count { it.tagName != getString(R.string.all) } < totalCount) {
            // The page is advanced before the request, and getTags rolls it back if the request
            // fails.
            page++
            getTags()
        }
    }
}
