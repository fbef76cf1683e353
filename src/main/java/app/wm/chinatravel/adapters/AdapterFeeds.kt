/*
 * Binds each Feed in the list into a row_feeds view and sends the like, unlike, share and report
 * requests for it. Row state lives in the Feed objects: handlers change a Feed, then call
 * notifyItemChanged or notifyDataSetChanged so that onBindViewHolder redraws from it. Listeners
 * are created once per holder in MyViewHolder's init and receive that holder. Paging relies on a
 * LoadMoreData callback set through loadMore, which fires when the last row binds. Translation
 * runs on a background thread and returns to the UI thread before it touches the list.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.app.AlertDialog
import android.os.AsyncTask
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.wm.chinatravel.R
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.listeners.LoadMoreData
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.PostMedia
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.OnItemClickListener

import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions

import kotlinx.android.synthetic.main.row_feeds.view.*

import kotlin.jvm.internal.Ref

/**
 * Feed rows: author, text (with translation), gallery pager, check-in map, and like, comment,
 * share and report actions, each handled by its listener class in this package.
 */
class AdapterFeeds(val currActivity: Activity, val feedList: ArrayList<Feed>) : RecyclerView.Adapter<AdapterFeeds.MyViewHolder>() {

    /**
     * Read once when the adapter is created; null hides the options button on every row.
     */
    val userData: User? = MyAppPreferences.getInstance(currActivity).userDetails
    /**
     * Null until loadMore is called, and the last-row trigger does nothing until then.
     */
    private var loadMoreData: LoadMoreData? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_feeds, parent, false))
    }

    override fun getItemCount(): Int = feedList.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val feed = feedList[position]
        val view = holder.itemView
        AppUtils.loadImageCrop(AppUtils.setImagePath(feed.postedImage, "UserProfileImg"), view.ivUser, R.drawable.profile, 100, 100)
        // With a check-in, the author line reads postedBy, then the checked_in text, then the
        // check-in name.
        view.tvPostedBy.text = if (feed.checkIn != null) "${feed.postedBy} ${currActivity.getString(R.string.checked_in)} ${feed.checkIn!!.name}" else feed.postedBy
        // Null or blank parts are dropped, e.g. city "Xi'an" with no country gives "Xi'an", and
        // both parts give "Xi'an, China".
        val place = listOf(feed.city, feed.country).filter { !it.isNullOrBlank() }.joinToString(", ")
        view.tvTimePlace.text = "${AppUtils.convertDateFormat(feed.publishDate, AppUtils.serverUTCDateTimeFormat, AppUtils.postDateTimeFormat)} $place"
        // isTransalated 0 shows the original text; any other value shows the stored translation.
        view.tvDescription.text = if (feed.isTransalated == 0) feed.description else feed.transalateMessage
        // Visibility follows the original description, so a blank original hides both the text and
        // the translate link, even when a translation exists.
        view.tvDescription.visibility = if (feed.description.isNullOrBlank()) View.GONE else View.VISIBLE
        view.tvTranslate.visibility = view.tvDescription.visibility
        view.tvTranslate.text = currActivity.getString(if (feed.isTransalated == 0) R.string.translate else R.string.see_original)
        view.tvTotalLikes.text = "${feed.totalLikes} ${currActivity.getString(R.string.likes)}"
        view.tvTotalComments.text = "${feed.totalComments} ${currActivity.getString(R.string.comments)}"
        view.tvTotalShares.text = "${feed.totalShares} ${currActivity.getString(R.string.shares)}"
        view.btnLikes.setImageResource(if (feed.isLiked) R.drawable.iv_like else R.drawable.iv_dislike)
        // No options menu for rows already reported, or when no user is stored.
        view.btnOptions.visibility = if (feed.isReported || userData == null) View.GONE else View.VISIBLE

        val gallery = feed.gallery
        if (gallery != null && gallery.isNotEmpty()) {
            view.rlMedia.visibility = View.VISIBLE
            // A new gallery adapter is made on each bind, so a recycled row starts again on its
            // first picture.
            val adapterFeedGallery = AdapterFeedGallery(currActivity, gallery as ArrayList<PostMedia>)
            adapterFeedGallery.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClicked(position: Int) {
                    // Tapping any picture opens the feed, just as tapping the row does.
                    FeedOpenClickListener(holder).onClick(view)
                }
            })
            view.viewPagerFeeds.adapter = adapterFeedGallery
            view.viewPagerFeeds.currentItem = 0
            // The counter starts on the first picture, e.g. 3 pictures give "1/3". The counter and
            // the next button show only when there is more than one picture, and back stays hidden
            // on the first.
            view.tvTotalGalleryPic.text = "1/${gallery.size}"
            view.tvTotalGalleryPic.visibility = if (gallery.size > 1) View.VISIBLE else View.GONE
            view.btnNext.visibility = if (gallery.size > 1) View.VISIBLE else View.GONE
            view.btnBack.visibility = View.GONE
        } else {
            view.rlMedia.visibility = View.GONE
        }
        // Only rows that have a map image show it.
        if (feed.mapImage.isNullOrBlank()) {
            view.ivTravelling.visibility = View.GONE
        } else {
            view.ivTravelling.visibility = View.VISIBLE
            AppUtils.loadImageInside(AppUtils.setImagePath(feed.mapImage, "awsImage"), view.ivTravelling, R.drawable.placeholder_rect, 200, 550)
        }
        // The last row asks the host for the next page, where the host pages this way.
        if (position == feedList.size - 1)
            loadMoreData?.loadMore()
    }

    fun loadMore(loadMoreData: LoadMoreData) {
        this.loadMoreData = loadMoreData
    }

    /**
     * The row is already marked liked when this runs. On success the feed id goes into the liked
     * ids kept in preferences.
     */
    fun likeFeed(feed: Feed, adapterPosition: Int) {
        val call = APIClient.getClientV2().likeFeed(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), feed.id)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    // With nothing stored yet, a fresh FeedActions is started.
                    val feedActions = MyAppPreferences.getInstance(currActivity).feedActions ?: FeedActions()
                    if (feedActions.feedLikes == null)
                        feedActions.feedLikes = ArrayList()
                    (feedActions.feedLikes as ArrayList<String>).add(0, feed.id)
                    MyAppPreferences.getInstance(currActivity).saveFeedActions(feedActions)
                } else {
                    // Failure: undo the like made before the request
                    feed.isLiked = false
                    // e.g. 10 after the like was shown goes back to 9.
                    feed.totalLikes = feed.totalLikes - 1
                    notifyItemChanged(adapterPosition)
                }
            }
        })
    }

    fun disLikeFeed(feed: Feed, adapterPosition: Int) {
        val call = APIClient.getClientV2().unlikeFeed(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), feed.id)
        APIClient.getResponse(call, currActivity, null, false, DisLikeFeedResponse(this, feed, adapterPosition))
    }

    fun shareFeed(feed: Feed, adapterPosition: Int) {
        val call = APIClient.getClientV2().shareFeed(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), feed.id)
        // The share count changes only after a non-null answer, e.g. 4 becomes 5; a failure leaves
        // it as it was.
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    feed.totalShares = feed.totalShares + 1
                    notifyItemChanged(adapterPosition)
                }
            }
        })
    }

    /**
     * Detects the text's language (TranslateTask), translates it into the app's language off the
     * main thread, then shows it in place of the original.
     */
    fun translateMessage(message: String, feed: Feed) {
        // AsyncTask.execute runs the block on a background executor, which keeps the network-bound
        // detection and translation off the main thread.
        AsyncTask.execute {
            val lang = Ref.ObjectRef<String>()
            val res: String? = try {
                // run() is called directly, so detection happens on this same background thread
                // and fills lang before the translate call reads it.
                TranslateTask(lang, message).run()
                val translate = TranslateOptions.newBuilder().setApiKey("YOUR_TRANSLATE_API_KEY")
                    .setHost(currActivity.getString(R.string.translate_host)).build().service
                // The target language is the app's locale from MyAppSession.
                translate.translate(message, Translate.TranslateOption.sourceLanguage(lang.element),
                    Translate.TranslateOption.targetLanguage(MyAppSession.getLocale())).translatedText
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any failure yields null, and the row then stays as it was.
                null
            }
            currActivity.runOnUiThread {
                if (res == null) return@runOnUiThread
                feed.transalateMessage = res
                feed.isTransalated = 1
                // The whole list is redrawn because only the Feed is known here, not its position.
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Gives the listener classes, which are built with this holder, a way to reach the
         * adapter.
         */
        val adapter: AdapterFeeds = this@AdapterFeeds

        init {
            // Created once per holder, not on each bind.
            view.setOnClickListener(FeedOpenClickListener(this))
            view.ivUser.setOnClickListener(ProfileClickListener(this))
            view.tvPostedBy.setOnClickListener(ProfileClickListener(this))
            view.btnLikes.setOnClickListener(LikeClickListener(this))
            view.tvTotalLikes.setOnClickListener(LikeClickListener(this))
            view.btnComments.setOnClickListener(CommentsClickListener(this))
            view.tvTotalComments.setOnClickListener(CommentsClickListener(this))
            view.btn_forward.setOnClickListener(ShareClickListener(this))
            view.btnOptions.setOnClickListener(ShowMenuClickListener(this))
            view.tvTranslate.setOnClickListener(TranslateClickListener(this))
            view.btnNext.setOnClickListener(NextPageClickListener(this))
            view.btnBack.setOnClickListener(PreviousPageClickListener(this))
            view.viewPagerFeeds.addOnPageChangeListener(GalleryPageChangeListener(this))
        }

        fun showMenu(feed: Feed) {
            // The popup is anchored to this row's options button.
            val popup = PopupMenu(currActivity, itemView.btnOptions)
            popup.menuInflater.inflate(R.menu.feed_menu, popup.menu)
            popup.setOnMenuItemClickListener(ShowMenuItemClickListener(this, feed))
            popup.show()
        }

        fun showAlert(feed: Feed) {
            val dialogView = LayoutInflater.from(currActivity).inflate(R.layout.dialog_feed_report, null, false)
            val dialog = AlertDialog.Builder(currActivity).setView(dialogView).create()
            dialogView.findViewById<CircularBookTextView>(R.id.btnSubmit)
                .setOnClickListener(ShowAlertClickListener(this, dialogView, dialog, feed))
            dialog.show()
        }

        fun reportFeed(dialog: AlertDialog, comment: String, feed: Feed) {
            val call = APIClient.getClientV2().reportFeed(MyAppSession.getLocale(), MyAppSession.getDeviceId(), MyAppSession.getDeviceType(), feed.id, comment)
            // The dialog, feed and comment are passed to ReportFeedResponse for handling the
            // answer.
            APIClient.getResponse(call, currActivity, null, true, ReportFeedResponse(this, dialog, feed, comment))
        }

        /**
         * The reported comment becomes the message, so a null comment leaves only the title and
         * the OK button.
         */
        fun reportSuccessDialog(comment: String?) {
            AlertDialog.Builder(currActivity)
                .setTitle(currActivity.getString(R.string.reported_successfully))
                .setMessage(comment)
                .setPositiveButton(currActivity.getString(R.string.ok), ReportSuccessDialogClickListener)
                .show()
        }
    }
}
