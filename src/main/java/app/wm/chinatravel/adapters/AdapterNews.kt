/*
 * Backs a RecyclerView of news rows: each News item's author, title, counts, image, date,
 * categories and like icon are bound, and every row gets tap handlers for details, like/unlike,
 * comments and share. A row tap opens NewsDetailsActivity when the host is SearchActivity or
 * ViewAllDataActivity; otherwise it hands a NewsDetailsFragment to the CityContainer that parents
 * the given NewsFragment. Like, unlike and share call the server through APIClient, and only when
 * the response string is non-null do they change the same News object in the list and call
 * notifyItemChanged, so the row re-binds with the new counts. In ViewAllDataActivity, binding the
 * last row calls the listener set through loadMore, so loadMore must be called before that list is
 * shown.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.NewsDetailsActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.fragments.CityContainer
import app.wm.chinatravel.fragments.NewsDetailsFragment
import app.wm.chinatravel.fragments.NewsFragment
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.News
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.activities.NewsCommentsActivity
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

/**
 * newsFragment may be null only when the host activity is SearchActivity or ViewAllDataActivity,
 * because the other click path dereferences it with !!.
 */
class AdapterNews(private val activity: Activity, private val newsList: ArrayList<News>, private val newsFragment: NewsFragment?) : RecyclerView.Adapter<AdapterNews.MyViewHolder>() {
    /**
     * Assigned in each holder's init when newsFragment is non-null; the parent fragment must be a
     * CityContainer or that cast throws.
     */
    private var cityContainer: CityContainer? = null

    /**
     * Set only through loadMore and read only in onBindViewHolder for the last row inside
     * ViewAllDataActivity; reading it before assignment throws.
     */
    private lateinit var loadMoreListner: LoadMoreData

    /**
     * Read once when the adapter is built, so a login or logout afterwards is not seen by the like
     * and share handlers of this adapter.
     */
    private val user = MyAppPreferences.getInstance(activity).userDetails

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            if (newsFragment != null)
                cityContainer = (newsFragment.parentFragment as CityContainer)
            view.setOnClickListener {
                // These hosts have no CityContainer to swap fragments in, so details open as a
                // separate activity and this handler stops here.
                if (activity is SearchActivity || activity is ViewAllDataActivity) {
                    val intent = Intent(activity, NewsDetailsActivity::class.java)
                    intent.putExtra("newsId", newsList[adapterPosition].id)
                    // Category 0 is passed because these hosts have no NewsFragment category to
                    // forward.
                    intent.putExtra("categoryId", 0)
                    intent.putExtra("title", newsList[adapterPosition].title)
                    activity.startActivity(intent)
                    return@setOnClickListener
                }
                val newsDetailsFragment = NewsDetailsFragment()
                val bundle = Bundle()
                bundle.putInt("newsId", newsList[adapterPosition].id)
                // On this path newsFragment and cityContainer must be non-null, or the !! throws.
                bundle.putInt("categoryId", newsFragment!!.categoryId)
                bundle.putString("title", newsList[adapterPosition].title)
                newsDetailsFragment.arguments = bundle
                cityContainer!!.changeFragment(newsDetailsFragment)

            }
            val llLike = view.findViewById<LinearLayout>(R.id.llLike)
            llLike.setOnClickListener {
                // Liking needs a signed-in user; without one the tap only opens the login screen.
                if (user == null)
                    MyAppSession.openLoginActivity(activity)
                else {
                    val news = newsList[adapterPosition]
                    // isLiked 0 means not liked and any other value counts as liked, so each tap
                    // toggles; the counts change only after the server answers.
                    if (news.isLiked == 0)
                        callNewsLike(news, adapterPosition)//news like api to get response
                    else
                        callNewsUnLike(news, adapterPosition)//news unlike api to get response
                }


            }

            val llComments = view.findViewById<LinearLayout>(R.id.llComments)
            llComments.setOnClickListener {
                NewsCommentsActivity.open(activity, newsList[adapterPosition].id)
            }

            val llShare = view.findViewById<LinearLayout>(R.id.llShare)
            llShare.setOnClickListener {
                val news = newsList[adapterPosition]
                // Any exception from starting the chooser or sending the share call is caught and
                // dropped, leaving the row unchanged.
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                    intent.putExtra(Intent.EXTRA_TEXT, "https://www.news-share.example/news/" + news.id + "?share=1")
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))

                    //news share api to get response
                    if (user != null)
                        shareNews(news, adapterPosition)
                } catch (e: Exception) {
                }
            }

        }
    }

    /**
     * Sends the like request; on a non-null response it marks the model liked and adds one to its
     * count, then re-binds the row at the position captured when the tap happened.
     */
    fun callNewsLike(model: News, adapterPosition: Int) {
        val call = APIClient.getClientV2().likeNews(MyAppSession.locale, model.id)
        APIClient.getResponse(call, activity, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        model.isLiked = 1
                        // Example: totalLikes 4 becomes 5, and the re-bind shows "5" with the
                        // iv_like icon.
                        model.totalLikes += 1
                        notifyItemChanged(adapterPosition)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }

        })
    }

    /**
     * Mirror of callNewsLike: on a non-null response it clears isLiked, subtracts one from
     * totalLikes and re-binds the row.
     */
    fun callNewsUnLike(model: News, adapterPosition: Int) {
        val call = APIClient.getClientV2().unlikeNews(MyAppSession.locale, model.id)
        APIClient.getResponse(call, activity, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    try {
                        model.isLiked = 0
                        model.totalLikes -= 1
                        notifyItemChanged(adapterPosition)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }

        })
    }

    /**
     * Reports the share with the session locale, device id and device type; on a non-null response
     * it adds one to totalShares and re-binds the row, and otherwise nothing changes.
     */
    fun shareNews(model: News, adapterPosition: Int) {
        val call = APIClient.getClientV2().shareNews(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, model.id)
        APIClient.getResponse(call, activity, null, false, object : RetrofitResponse {
            override fun onResponse(s: String?) {
                if (s != null) {
                    model.totalShares += 1
                    notifyItemChanged(adapterPosition)
                }

            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_news, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val news = newsList[position]
        //pagination
        if (activity is ViewAllDataActivity && position == newsList.size - 1) {
            loadMoreListner.loadMore()
        }

        AppUtils.loadImageCrop(
            AppUtils.setImagePath(news.file, "News"),
            holder.itemView.findViewById(R.id.iv_tourist), R.drawable.dlilchina_placeholder, 180, 420
        )

        val tvTitle = holder.itemView.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = news.publishedBy

        val tvtxtTitle = holder.itemView.findViewById<TextView>(R.id.tv_title_txt)
        tvtxtTitle.text = news.title

        val tvTotalComments = holder.itemView.findViewById<TextView>(R.id.tv_comment)
        tvTotalComments.text = news.totalComments.toString()

        val tvTotalLikes = holder.itemView.findViewById<TextView>(R.id.tv_like)
        tvTotalLikes.text = news.totalLikes.toString()

        val tvTotalShares = holder.itemView.findViewById<TextView>(R.id.tv_shares)
        tvTotalShares.text = news.totalShares.toString()

        val tvDate = holder.itemView.findViewById<TextView>(R.id.tv_date)
        // createdAt must match serverUTCDateTimeFormat, since parse throws on text it cannot read.
        tvDate.text = AppUtils.convertDateToHumanTime(activity, AppUtils.serverUTCDateTimeFormat.parse(news.createdAt)

        )

        if (news.categories != null) {
            val tvCatName = holder.itemView.findViewById<TextView>(R.id.tv_cat_name)
            // Categories are joined with " ,", so ["Food", "Travel"] shows as "Food ,Travel"; when
            // categories is null the view keeps whatever text a recycled holder had.
            tvCatName.text = TextUtils.join(" ,", news.categories!!)
        }
        // Both branches set visibility because holders are recycled; a null or empty file hides
        // the image card.
        if (news.file == null || news.file!!.isEmpty()) {
            val cardView = holder.itemView.findViewById<CardView>(R.id.card_view)
            cardView.visibility = View.GONE
        } else {
            val cardView = holder.itemView.findViewById<CardView>(R.id.card_view)
            cardView.visibility = View.VISIBLE
        }
        // The icon is set on every bind so a recycled holder never keeps the previous item's like
        // state.
        if (news.isLiked == 0)
            holder.itemView.findViewById<ImageView>(R.id.btnLike).setImageResource(R.drawable.iv_dislike)
        else
            holder.itemView.findViewById<ImageView>(R.id.btnLike).setImageResource(R.drawable.iv_like)

    }

    /**
     * Stores the pagination callback used when the last row binds in ViewAllDataActivity.
     */
    fun loadMore(listner: LoadMoreData) {
        loadMoreListner = listner
    }

    override fun getItemCount(): Int {
        return newsList.size
    }
}
