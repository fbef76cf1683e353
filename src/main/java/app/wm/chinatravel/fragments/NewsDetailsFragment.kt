/*
 * Shows one news item inside a parent fragment that must be a CityContainer, loading its details
 * from the server by the id and category passed in the arguments. onCreateView reads the
 * arguments, starts the detail request and wires the click listener. A successful detail reply
 * stores the parsed News in newsDetails and draws it through setData. Like and unlike replies
 * change that same News object and redraw; a share reply only raises its share count. A receiver
 * registered on the activity raises the comment count, and the parent's search is hidden while
 * this screen is resumed.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.NewsCommentsActivity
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

import retrofit2.Call

class NewsDetailsFragment : Fragment(),View.OnClickListener {
    /**
     * Stays 0 when there is no arguments bundle, and also when a key is missing, because getInt
     * returns 0 for absent keys.
     */
    private var newsId: Int = 0
    private var categoryId: Int = 0
    private var newsTitle: String?=null
    /**
     * Null when no user is stored in preferences; the like, unlike and options taps then open the
     * login screen instead.
     */
    var user: User? = null
    private lateinit var rootView: View
    /**
     * Set only by the detail response, and read by the like, unlike, share and receiver paths,
     * which each skip or fail quietly while it is null.
     */
    private var newsDetails: News? = null
    private lateinit var currActivity: Activity
    private lateinit var curr_Fragment: Fragment
    private lateinit var cityContainer: CityContainer
    private lateinit var newsReceiver: BroadcastReceiver

    /**
     * Activity and parent must be set before getExtras, because initReceiver registers on
     * currActivity; rootView must exist before getExtras writes the title.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_news_details, container, false)
        currActivity = activity!!
        curr_Fragment = parentFragment!!
        user = MyAppPreferences.getInstance(context).userDetails
        // The cast fails if the parent fragment does not implement CityContainer, so this fragment
        // only works nested in such a parent.
        cityContainer=curr_Fragment as CityContainer
        getExtras()
        getNewsDetail()
        setlistener()
        return rootView
    }

    /**
     * The title is shown at once from the arguments, before the detail request returns; the
     * receiver is registered only when arguments exist.
     */
    private fun getExtras(){
        val bundle=arguments
        if (bundle!=null){
            newsId=bundle.getInt("newsId")
            categoryId=bundle.getInt("categoryId")
            newsTitle=bundle.getString("title")
            rootView.findViewById<CircularBoldTextView>(R.id.tvTittleNews).setText(newsTitle)
            initReceiver()
        }
    }


    /**
     * The reply is expected to hold the news object under "data"; any parse or drawing error is
     * caught and printed, leaving the screen as inflated.
     */
    private fun getNewsDetail() {
        val call = APIClient.getClientV2().getNewsDetail(MyAppSession.locale, newsId, categoryId)
        APIClient.getResponse(call, currActivity, this, true, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                // The reply can arrive after the fragment is detached, and setData needs a
                // non-null context, so late replies are dropped.
                if (isAdded) {
                    try {
                        if (response!=null) {
                            val obj = JSONObject(response)
                            newsDetails = Gson().fromJson(obj.optString("data"), News::class.java)
                            setData()
                        }
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
        })
    }
    private fun setData(){
        if (newsDetails!=null){
            rootView.findViewById<CircularBookTextView>(R.id.tv_date_time).text=newsDetails!!.publishedBy
            rootView.findViewById<CircularBoldTextView>(R.id.tv_txt_title).text=newsDetails!!.description
            // For example, totalLikes 12 with the likes string gives "12 likes".
            rootView.findViewById<CircularBookTextView>(R.id.tv_likes).text="${newsDetails!!.totalLikes} ${context!!.getString(R.string.likes)}"
            rootView.findViewById<CircularBookTextView>(R.id.tv_comments).text="${newsDetails!!.totalComments} ${context!!.getString(R.string.comments)}"
            AppUtils.loadImageCrop(AppUtils.setImagePath(newsDetails!!.file, "News"), rootView.findViewById(R.id.iv_news), R.drawable.default_listing, 400, 512)
            if (newsDetails!!.categories!=null && newsDetails!!.categories!!.size>0){
                // Non-null names are joined with a comma after each, so ["Food", null, "Parks"]
                // shows "Food,Parks,"; with no categories the label keeps its previous text.
                var str=""
                for (i in 0 until newsDetails!!.categories!!.size){
                    val name=newsDetails!!.categories!![i]
                    println(name)
                    if (name!=null)
                        str+="$name,"
                }
                rootView.findViewById<CircularBookTextView>(R.id.tv_cat_names).text=str
            }
            // The like buttons and the image visibility below are updated whether or not any
            // category exists.
            if (newsDetails!!.isLiked == 0){
                    rootView.findViewById<ImageView>(R.id.btnUnlikes).visibility=View.VISIBLE
                    rootView.findViewById<ImageView>(R.id.btnLikes).visibility=View.GONE
                }else{
                    rootView.findViewById<ImageView>(R.id.btnLikes).visibility=View.VISIBLE
                    rootView.findViewById<ImageView>(R.id.btnUnlikes).visibility=View.GONE
                }
                // The image view is shown only when the file name is non-null and non-empty,
                // otherwise it is removed from the layout.
                if(newsDetails!!.file!=null && newsDetails!!.file!!.length!=0) {
                    rootView.findViewById<ImageView>(R.id.iv_news).visibility = View.VISIBLE
                }else{
                    rootView.findViewById<ImageView>(R.id.iv_news).visibility=View.GONE
                }
        }
    }

    private fun setlistener(){
        rootView.findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btnUnlikes).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btnLikes).setOnClickListener(this)
        rootView.findViewById<LinearLayout>(R.id.llComments).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btn_Options).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.btnShare).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ivBack->{
                // Back is only forwarded while the parent fragment is still attached.
                if (curr_Fragment.isAdded)
                    currActivity.onBackPressed()
            }
            // btnUnlikes shows while not liked, so tapping it likes; btnLikes unlikes.
            R.id.btnUnlikes->{
                // Without a stored user, liking opens the login screen and no request is sent.
                if (user!=null)
                    callNewsLike(newsDetails)
                else
                    MyAppSession.openLoginActivity(currActivity)
            }
            R.id.btnLikes->{
                if (user!=null)
                    callNewsDislike(newsDetails)
                else
                    MyAppSession.openLoginActivity(currActivity)
            }
            R.id.llComments->{
                // Comments open even without a logged-in user; new comments come back through the
                // broadcast handled in initReceiver.
                NewsCommentsActivity.open(currActivity,newsId)
            }
            R.id.btn_Options->{
                if (user!=null)
                    Toast.makeText(currActivity,getString(R.string.comingSoon),Toast.LENGTH_LONG).show()
                else
                    MyAppSession.openLoginActivity(currActivity)
            }
            // The share sheet opens for anyone, but the share is reported to the server only for a
            // logged-in user; any exception while starting the chooser is swallowed, so shareNews
            // is not called.
            R.id.btnShare->{
                try {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.travelguide.example/news/" + newsId + "?share=1")
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
                    if (user != null)
                        shareNews()
                }catch (e:Exception){

                }
            }
        }
    }



    /**
     * The parameter is the same object as the field, so the change is what setData redraws; for
     * example, totalLikes 5 becomes 4 and the like button swaps back to the unlike one. If details
     * have not loaded, the non-null assertion throws and the catch only prints it.
     */
    private fun callNewsDislike(newsDetails: News?) {
        val call = APIClient.getClientV2().unlikeNews(MyAppSession.locale, newsId)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (isAdded && s != null) {
                    try {
                        newsDetails!!.isLiked = 0
                        newsDetails.totalLikes=newsDetails.totalLikes -1
                        setData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Mirrors callNewsDislike: on a non-null reply isLiked becomes 1 and totalLikes 5 becomes 6
     * before redrawing.
     */
    private fun callNewsLike(newsDetails: News?) {
        val call = APIClient.getClientV2().likeNews(MyAppSession.locale, newsId)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (isAdded && s != null) {
                    try {
                        newsDetails!!.isLiked = 1
                        newsDetails.totalLikes=newsDetails.totalLikes +1
                        setData()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Only the in-memory share count changes; setData shows no share count, so nothing is redrawn.
     */
    private fun shareNews() {
        val call = APIClient.getClientV2().shareNews(MyAppSession.locale, MyAppSession.deviceId,
                MyAppSession.deviceType, newsId)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null && newsDetails != null) {
                    newsDetails!!.totalShares = newsDetails!!.totalShares + 1

                }
            }
        })
    }



    // Refreshes the comment count when a comment is posted for this news item
    private fun initReceiver() {
        newsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Missing extras read as 0, so an intent without action 1 never changes the count.
                val action = intent.getIntExtra("action", 0)
                val id = intent.getIntExtra("newsId", 0)
                if (action == 1) {
                    // For example, while news 7 shows 3 comments, an intent with action 1 and
                    // newsId 7 makes it "4 comments"; other ids are ignored.
                    if (id == newsId && newsDetails != null) {
                        newsDetails!!.totalComments = newsDetails!!.totalComments + 1
                        rootView.findViewById<CircularBookTextView>(R.id.tv_comments).text=newsDetails!!.totalComments.toString()+" "+context.getString(R.string.comments)
                    }
                }
            }
        }
        // Senders must broadcast with this exact action string for the receiver to see their
        // intents.
        currActivity.registerReceiver(newsReceiver, IntentFilter("news.receiver"))
    }

    override fun onResume() {
        super.onResume()
        // Search stays hidden only while this screen is in front; onPause restores it.
        cityContainer.hideSearch()
    }

    override fun onPause() {
        super.onPause()
        cityContainer.showSearch()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initReceiver on the same activity.
        currActivity.unregisterReceiver(newsReceiver)
    }
}
