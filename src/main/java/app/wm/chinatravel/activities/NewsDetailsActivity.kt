/*
 * Shows one news item whose id, category and title arrive as intent extras, loads its full record
 * from the API and renders it from a single in-memory News object. The order in onCreate matters:
 * getExtras sets newsId and categoryId, and registers the receiver, before getNewsDetail puts
 * those ids in the request. Like, unlike and share calls change that object's counters after any
 * non-null reply, and setData redraws from it. A broadcast receiver raises the comment count when
 * a matching event arrives for the same id, and onDestroy unregisters it. Guests who press like,
 * unlike or options are sent to the login screen instead.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.CircularBoldTextView
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.News
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.gson.Gson

import org.json.JSONObject

class NewsDetailsActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Read once in onCreate from preferences; null means a guest, which onClick uses to divert
     * like, unlike and options to login.
     */
    var user: User? = null
    /**
     * Both this field and context are the activity itself; they are handed to the API client, the
     * toast and receiver registration.
     */
    var curr_activity: Activity = this
    var context: Context = this
    private lateinit var rootView: View
    private lateinit var newsReceiver: BroadcastReceiver
    /**
     * Stays 0 when the extra is absent, and that 0 is then sent to the API, built into the share
     * link and compared in the receiver.
     */
    private var newsId = 0
    private var categoryId = 0
    private var newsTitle: String? = null
    /**
     * Null until a detail response is parsed; the like, unlike, share and receiver handlers change
     * its counters in place rather than refetching.
     */
    private var newsDetails: News? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_news_details)
        rootView = findViewById(android.R.id.content)
        user = MyAppPreferences.getInstance(context).userDetails
        // Must run before getNewsDetail, whose request reads newsId and categoryId set here.
        getExtras()
        getNewsDetail()
        setlistener()
    }


    private fun getExtras() {
        if (intent != null) {
            newsId = intent.getIntExtra("newsId", 0)
            categoryId = intent.getIntExtra("categoryId", 0)
            newsTitle = intent.getStringExtra("title")
            val tvTitle: CircularBoldTextView = findViewById(R.id.tvTittleNews)
            tvTitle.text = newsTitle
            // Registration happens only inside this non-null-intent branch, and onDestroy
            // unregisters the same field.
            initReceiver()
        }
    }

    private fun getNewsDetail() {
        val call1 = APIClient.getClientV2().getNewsDetail(
            MyAppSession.getLocale(),
            newsId,
            categoryId
        )
        // The body's "data" field is parsed into News and drawn; a null response does nothing, and
        // a parse exception is only logged, leaving the screen with just the title set in
        // getExtras.
        APIClient.getResponse(call1, curr_activity, null, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                try {
                    if (response != null) {
                        val jsonObject = JSONObject(response)
                        newsDetails =
                            Gson().fromJson(jsonObject.optString("data"), News::class.java)
                        setData()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Sets every text and visibility from newsDetails, so it can be rerun after each like or
     * unlike without stacking anything up.
     */
    private fun setData() {
        if (newsDetails != null) {
            val tvTittle: CircularBoldTextView = findViewById(R.id.tv_txt_title)
            tvTittle.text = newsDetails!!.description
            val tvAdminName: CircularBookTextView = findViewById(R.id.tv_date_time)
            tvAdminName.text = newsDetails!!.publishedBy
            val tvLikes: CircularBookTextView = findViewById(R.id.tv_likes)
            // For example totalLikes 12 shows as "12 " followed by the localized likes word.
            tvLikes.text =
                newsDetails!!.totalLikes.toString() + " " + context.getString(R.string.likes)
            val tvComments: CircularBookTextView = findViewById(R.id.tv_comments)
            tvComments.text =
                newsDetails!!.totalComments.toString() + " " + context.getString(R.string.comments)
            // The path is built from the file name and the "News" folder, then loaded cropped to
            // 400 by 512 with default_listing as the placeholder.
            val img = AppUtils.setImagePath(newsDetails!!.file, "News")
            val ivNews: ImageView = findViewById(R.id.iv_news)
            AppUtils.loadImageCrop(img, ivNews, R.drawable.default_listing, 400, 512)
            // btnUnlikes stands for "not liked yet" and btnLikes for "already liked".
            if (newsDetails!!.isLiked == 0) {
                findViewById<ImageView>(R.id.btnUnlikes).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.btnLikes).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.btnLikes).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.btnUnlikes).visibility = View.GONE
            }
            if (newsDetails!!.categories != null) {
                if (newsDetails!!.categories!!.size > 0) {
                    var tagCat = ""
                    // Joins non-null names with a comma after each one, trailing comma kept:
                    // ["Food", null, "Culture"] gives "Food,Culture,".
                    for (tag in newsDetails!!.categories!!.indices) {
                        val category = newsDetails!!.categories!![tag]
                        println(category)
                        if (category != null) {
                            tagCat = "$tagCat$category,"
                        }
                    }
                    val temp: CircularBookTextView = findViewById(R.id.tv_cat_names)
                    temp.text = tagCat
                    // The image check below sits inside the non-empty-categories branch. With no
                    // categories, it keeps its layout visibility.
                    // The image view is hidden when there is no file name at all or it is empty.
                    if ((newsDetails!!.file == null || newsDetails!!.file!!.length == 0)) {
                        findViewById<ImageView>(R.id.iv_news).visibility = View.GONE
                    } else {
                        findViewById<ImageView>(R.id.iv_news).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun setlistener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnUnlikes).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnLikes).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llComments).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_Options).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnShare).setOnClickListener(this)
    }

    /**
     * Clicking the already-liked icon sends an unlike and the not-liked icon sends a like; the
     * returned reply then swaps the icons through setData.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.btnLikes -> {
                if (user != null) {
                    callNewsDislike(newsDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.btnShare -> {
                try {
                    // Shares plain text holding a link built from newsId; any exception in this
                    // branch is swallowed.
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    val shareMessage =
                        "https://www.travel-guide.example/news/" + newsId + "?share=1"
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
                    // The server share call is made only for signed-in users, and it runs once the
                    // chooser is started, not once the user completes a share.
                    if (user != null) {
                        shareNews()
                    }
                } catch (e: Exception) {
                }
            }
            R.id.btnUnlikes -> {
                if (user != null) {
                    callNewsLike(newsDetails)
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            R.id.llComments -> {
                // Comments open with or without a signed-in user.
                NewsCommentsActivity.open(curr_activity, newsId)
            }
            R.id.btn_Options -> {
                if (user != null) {
                    Toast.makeText(curr_activity, getString(R.string.comingSoon), Toast.LENGTH_LONG)
                        .show()
                } else {
                    MyAppSession.openLoginActivity(curr_activity)
                }
            }
            else -> {
            }
        }
    }

    /**
     * The parameter is the same object onClick passes from the field. Any non-null reply lowers
     * the local count by one instead of reading a count from the server, so 5 likes becomes 4 and
     * setData shows the not-liked icon.
     */
    private fun callNewsDislike(newsDetails: News?) {
        val call = APIClient.getClientV2().unlikeNews(MyAppSession.getLocale(), newsId)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                try {
                    if (s != null) {
                        newsDetails!!.isLiked = 0
                        newsDetails!!.totalLikes = newsDetails!!.totalLikes - 1
                        setData()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Mirror of the unlike call: any non-null reply marks the item liked and raises the local
     * count, so 4 likes becomes 5.
     */
    private fun callNewsLike(newsDetails: News?) {
        val call = APIClient.getClientV2().likeNews(MyAppSession.getLocale(), newsId)
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                try {
                    if (s != null) {
                        newsDetails!!.isLiked = 1
                        newsDetails!!.totalLikes = newsDetails!!.totalLikes + 1
                        setData()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Raises totalShares locally on a non-null reply; setData never shows that counter, so nothing
     * is redrawn here.
     */
    private fun shareNews() {
        val call = APIClient.getClientV2().shareNews(
            MyAppSession.getLocale(),
            MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), newsId
        )
        APIClient.getResponse(call, curr_activity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && newsDetails != null) {
                    newsDetails!!.totalShares = newsDetails!!.totalShares + 1
                }
            }
        })
    }

    // Refreshes the comment count when a comment is added to this news item
    private fun initReceiver() {
        // Only an "action" extra of 1 whose "newsId" equals this screen's id counts; both extras
        // default to 0 when missing.
        newsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.getIntExtra("action", 0)
                val id = intent.getIntExtra("newsId", 0)
                if (action == 1 && id == newsId && newsDetails != null) {
                    newsDetails!!.totalComments = newsDetails!!.totalComments + 1
                    val tv: CircularBookTextView = rootView.findViewById(R.id.tv_comments)

                    // Updates the one text view directly instead of calling setData, so other
                    // fields are left as they are.
                    tv.text = newsDetails!!.totalComments.toString() + " " + context.getString(R.string.comments)
                }
            }
        }
        // Senders must broadcast the "news.receiver" action carrying the "action" and "newsId"
        // extras for this to fire.
        curr_activity.registerReceiver(newsReceiver, IntentFilter("news.receiver"))
    }

    override fun onDestroy() {
        super.onDestroy()
        curr_activity.unregisterReceiver(newsReceiver)
    }

}
