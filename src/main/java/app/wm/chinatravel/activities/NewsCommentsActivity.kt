/*
 * Shows the comments of one news item, loads them page by page, and lets a logged-in user post a
 * new one. onCreate reads the news id, wires the listeners and adapter, then fetches the first
 * page. The scroll listener fetches later pages, and pull-to-refresh clears the list and starts
 * over. When the list is not empty, each fetch sends the createdAt of an edge item as a cursor. A
 * shared isLoading flag stops the scroll listener from starting a second fetch while one is
 * running.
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
import app.wm.chinatravel.adapters.AdapterNewsComments
import app.wm.chinatravel.modal.Comments
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_comments.*

import org.json.JSONObject

class NewsCommentsActivity : LocalizeActivity(), View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private lateinit var adapter: AdapterNewsComments
    /**
     * Handed to the adapter in setActions; the code changes it in place and then notifies the
     * adapter.
     */
    private var commentList = ArrayList<Comments>()
    /**
     * Set true when getComments starts a request and false when it responds or was never sent;
     * only onLoadMore reads it.
     */
    private var isLoading = false
    /**
     * Stays 0 if the starting intent has no "newsId" extra.
     */
    private var newsId = 0
    private val currActivity: Activity = this

    companion object {
        /**
         * Stores the id under "newsId", which getExtras reads back.
         */
        fun open(currActivity: Activity, newsId: Int) {
            val intent = Intent(currActivity, NewsCommentsActivity::class.java)
            intent.putExtra("newsId", newsId)
            currActivity.startActivity(intent)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)

        getExtras()
        setActions()
        // The list is still empty here, so this request carries an empty cursor.
        getComments("oldest", false)
        setLoadMoreListener()
    }

    private fun getExtras() {
        newsId = intent.getIntExtra("newsId", 0)
        tvTittle.text = getString(R.string.comments)
    }

    private fun setActions() {
        ivBack.setOnClickListener(this)
        btn_send.setOnClickListener(this)
        refresh.setOnRefreshListener(this)
        //comment field when not login
        if (!MyAppPreferences.getInstance(currActivity).isAutoLogin) cvComment.visibility = View.GONE
        //rv
        recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterNewsComments(currActivity, commentList)
        recycler.adapter = adapter
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> currActivity.onBackPressed()
            // Whitespace-only text is not sent. The field is cleared at once, before the server
            // answers.
            R.id.btn_send -> if (!etComment.text.toString().isBlank()) {
                postComment(etComment.text.toString())
                etComment.setText("")
            }
        }
    }

    private fun getComments(order: String, isScrolling: Boolean) {
        //SwipeRefreshLayout
        if (!isScrolling) refresh.setRefreshing(true) else load_more.visibility = View.VISIBLE
        isLoading = true

        // Example: with 10 comments, "oldest" sends commentList[9].createdAt and any other order
        // sends commentList[0].createdAt. The !! throws if that item has no createdAt.
        var oldDate = ""
        if (!commentList.isEmpty()) {
            oldDate = if (order == "oldest") commentList[commentList.size - 1].createdAt!!
            else commentList[0].createdAt!!
        }

        val call = APIClient.getClientV2().getNewsComments(MyAppSession.getLocale(),
                order, oldDate, newsId)

        // The callback hides the same indicator the start of this method showed: the swipe spinner
        // for a refresh, or load_more for a scroll.
        val isInternetOn = APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                //SwipeRefreshLayout
                if (!isScrolling) refresh.setRefreshing(false) else load_more.visibility = View.GONE
                isLoading = false

                response?.let {
                    try {
                        val jsonObject = JSONObject(response.toString())
                        val type = object : TypeToken<ArrayList<Comments>>() {}.type
                        val data: ArrayList<Comments>? = Gson().fromJson(jsonObject.optString("data"), type)
                        data?.let {
                            // "newest" results go in front of the held items and all other orders
                            // go after them, so the list keeps one order.
                            if (order == "newest") {
                                commentList.addAll(0, data)
                            } else {
                                commentList.addAll(data)
                            }
                        }
                        // Runs even when "data" is missing, which simply redraws the current list.
                        adapter.notifyDataSetChanged()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

        // reset the loading state when the request was not made
        if (!isInternetOn) {
            if (!isScrolling) refresh.setRefreshing(false) else load_more.visibility = View.GONE
            isLoading = false
        }
    }

    private fun setLoadMoreListener() {
        // scroll listener; the next page starts after the last comment held
        recycler.setOnScrollListener(object : EndlessRecyclerViewScrollListener(recycler.layoutManager as LinearLayoutManager) {

            override fun onLoadMore(pages: Int, totalItemsCount: Int, view: RecyclerView) {
                // Skips the request while an earlier fetch is still pending.
                if (!isLoading) getComments("oldest", true)
            }
        })
    }

    private fun postComment(comment: String) {
        val call = APIClient.getClientV2().postNewsComment(MyAppSession.getLocale(),
                MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), newsId, comment)
        APIClient.getResponse(call, currActivity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                response?.let {
                    try {
                        val jsonObject = JSONObject(response)
                        val addComment = Gson().fromJson(jsonObject.optString("data"), Comments::class.java)
                        addComment?.let {
                            // The stored user's id, name and image are copied onto the returned
                            // comment before it is shown. If no user is stored, !! throws and the
                            // catch below drops the comment.
                            val userDetails = MyAppPreferences.getInstance(currActivity).getUserDetails()!!
                            addComment.userId = userDetails.id
                            addComment.postedBy = userDetails.name
                            addComment.postedImage = userDetails.profileImage
                            commentList.add(0, addComment)
                            adapter.notifyItemInserted(0)

                            // Tells receivers of "news.receiver" about this news id with action 1.
                            val localIntent = Intent("news.receiver")
                            localIntent.putExtra("action", 1)
                            localIntent.putExtra("newsId", newsId)
                            sendBroadcast(localIntent)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onRefresh() {
        // Clearing first makes the cursor empty, so the first page loads again instead of the page
        // after the old last item.
        commentList.clear()
        getComments("oldest", false)
    }

}
