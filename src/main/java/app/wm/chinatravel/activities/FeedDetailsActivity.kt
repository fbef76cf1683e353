/*
 * Shows one feed post in full (author line, description, counters, a media pager and its comments)
 * and lets the user like, share, comment on, delete or report it. onCreate reads the feed id from
 * the launch intent or a web link, wires the click listeners and comment adapter, starts the
 * comment fetch, then registers a broadcast receiver and socket listeners. The post comes either
 * from the intent or from the details request, and setData pushes it into the views, while fetched
 * and new comments collect in commentList for the adapter. Likes change on screen before their
 * request returns and are reverted on a null response; comments, shares and reports change the
 * views only after a non-null response, and successful writes broadcast a "feed.receiver" intent
 * carrying the new counts. Live socket events for this feed are re-broadcast as comment intents or
 * applied to the share count, and onDestroy removes the receiver and socket listeners again.
 */
package app.wm.chinatravel.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.AdapterFeedComments
import app.wm.chinatravel.adapters.AdapterFeedGallery
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.custom_ui.CircularBookTextView
import app.wm.chinatravel.modal.CommentLike
import app.wm.chinatravel.modal.Comments
import app.wm.chinatravel.modal.Feed
import app.wm.chinatravel.modal.FeedActions
import app.wm.chinatravel.modal.PostMedia
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.Constant
import app.wm.chinatravel.utils.CustomTypefaceSpan
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.OnItemClickListener

import com.facebook.drawee.backends.pipeline.Fresco
import com.github.nkzawa.emitter.Emitter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.stfalcon.frescoimageviewer.ImageViewer

import kotlinx.android.synthetic.main.activity_feed_details.*

import org.json.JSONObject

/**
 * Handles the clicks of all its buttons itself through onClick, which dispatches on the clicked
 * view's id.
 */
class FeedDetailsActivity : LocalizeActivity(), View.OnClickListener {


    companion object {
        /**
         * Starts this screen for feedId; feed may be null, in which case getExtras finds no feed
         * extra and loads the post from the server instead of showing it at once.
         */
        fun open(currActivity: Activity, feedId: String, feed: Feed?) {
            val intent = Intent(currActivity, FeedDetailsActivity::class.java)
            intent.putExtra("feedId", feedId)
            intent.putExtra("feed", feed)
            currActivity.startActivity(intent)
        }
    }

    /**
     * Alias for this activity, used as the Context inside anonymous listeners and callbacks where
     * this would refer to the listener object.
     */
    val currActivity: Activity = this
    /**
     * Read once when the activity object is constructed, so a login made while this screen is open
     * does not change it; a null value sends account-only actions to LoginActivity.
     */
    val user = MyAppPreferences.getInstance(currActivity).userDetails
    /**
     * Created in initReceiver and unregistered in onDestroy; reading it before initReceiver has
     * run throws, because it is lateinit.
     */
    private lateinit var feedReceiver: BroadcastReceiver
    /**
     * Assigned in getExtras; setActions and every request in this class read it, so getExtras must
     * run before any of them.
     */
    lateinit var feedId: String
    lateinit var adapter: AdapterFeedComments
    /**
     * Comments shown by the adapter; new ones are inserted at index 0, and the receiver and socket
     * code look comments up here by id.
     */
    var commentList = ArrayList<Comments>()
    /**
     * Null until it arrives with the intent or from getFeedDetails; most callbacks below
     * dereference it with !!.
     */
    var feed: Feed? = null


    /**
     * The order matters: getExtras must run before setActions because the adapter is built with
     * feedId and feed, and the receiver and socket hookups come last, after the views and adapter
     * they update are in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_details)
        Fresco.initialize(currActivity)
        getExtras()
        setActions()
        getComments()
        initReceiver()
        socket()
    }

    private fun getExtras() {


        // An explicit feedId extra takes priority over a link in the intent data.
        if (intent.hasExtra("feedId")) {
            feedId = intent.getStringExtra("feedId")

        } else {
            if (intent.data != null) {
                // For a web link, the id is the last path segment of an http or https path that
                // contains "feed", e.g. the path /feed/123 yields 123; any other link leaves
                // feedId unassigned.
                if (intent.data!!.scheme == "http" || intent.data!!.scheme == "https") {
                    if (intent.data?.path!!.contains("feed")) {
                        feedId = intent.data?.lastPathSegment!!
                    }
                }
            }
        }
        if (feedId != null) {
            // A feed passed in by the caller is shown immediately with no request; otherwise the
            // details are fetched, and feed stays null until they arrive.
            if (intent.getSerializableExtra("feed") != null) {
                feed = intent.getSerializableExtra("feed") as Feed
                setData(feed!!)

            } else {
                getFeedDetails()
            }
        }

    }

    /**
     * Attaches onClick to every button, builds the comment list and adapter, and keeps the gallery
     * counter and arrows in step with the pager.
     */
    private fun setActions() {
        ivBack.setOnClickListener(this)
        btn_forward.setOnClickListener(this)
        btnOptions.setOnClickListener(this)
        btn_send.setOnClickListener(this)
        btnLikes.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        btnNext.setOnClickListener(this)
        viewMore.setOnClickListener(this)
        llComments.setOnClickListener(this)


        // Users without auto-login do not get the comment input card.
        if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
            btnLikes.setOnClickListener(this)
        } else {
            cvComment.visibility = View.GONE
        }
        llForwardOption.visibility = View.GONE
        // feed here is non-null only when it came with the intent, because getFeedDetails has not
        // answered yet at this point.
        recycler.layoutManager = LinearLayoutManager(currActivity)
        adapter = AdapterFeedComments(currActivity, commentList, feedId, false, feed)
        recycler.adapter = adapter

        viewPagerFeeds.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Updates the 1-based counter and arrow visibility for the new page, e.g. with 3 items
            // page 0 shows "1/3" with only Next, page 2 shows "3/3" with only Back, and page 1
            // shows both. A when takes the first match, so position 0 is handled before the
            // last-index branch.
            override fun onPageSelected(position: Int) {
                tvTotalGalleryPic.text = """${(position + 1)}/${feed!!.gallery!!.size}"""
                when (position) {
                    0 -> {
                        btnNext.visibility = View.VISIBLE
                        btnBack.visibility = View.GONE
                    }
                    feed!!.gallery!!.size-1 -> {
                        btnNext.visibility = View.GONE
                        btnBack.visibility = View.VISIBLE
                    }
                    else -> {
                        btnNext.visibility = View.VISIBLE
                        btnBack.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Actions that need an account send users without stored details to LoginActivity instead of
     * acting.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.ivBack -> currActivity.onBackPressed()
            R.id.btn_forward -> {
                // Opens the system share chooser with a web link to this feed; for auto-login
                // users the share count request goes out right after the chooser opens, without
                // waiting to learn whether anything was shared.
                if (user != null) {
                    try {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        intent.putExtra(Intent.EXTRA_TEXT, "https://www.feedsite.example/feed/$feedId?share=1")
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 101)
                        if (MyAppPreferences.getInstance(currActivity).isAutoLogin) {
                            shareFeed()
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    val intent = Intent(currActivity, LoginActivity::class.java)
                    currActivity.startActivity(intent)
                }
            }
            R.id.btnLikes -> {
                if (user != null) {
                    if (feed == null) return
                    // The like toggle flips the flag, count and icon before the request is made;
                    // likeFeed and disLikeFeed restore them if their response is null. E.g. 5
                    // likes and not liked becomes 6 and liked at once.
                    if (feed!!.isLiked) {
                        feed!!.isLiked = false
                        feed!!.totalLikes -= 1
                        btnLikes.setImageResource(R.drawable.iv_dislike)
                        tvTotalLikes.text = """${feed!!.totalLikes} ${currActivity.getString(R.string.likes)}"""
                        disLikeFeed()
                    } else {
                        feed!!.isLiked = true
                        feed!!.totalLikes += 1
                        tvTotalLikes.text = """${feed!!.totalLikes} ${currActivity.getString(R.string.likes)}"""
                        btnLikes.setImageResource(R.drawable.iv_like)
                        likeFeed()
                    }
                } else {
                    val intent = Intent(currActivity, LoginActivity::class.java)
                    currActivity.startActivity(intent)
                }
            }
            R.id.btnBack -> {
                // Back and Next are clamped to the pager range, so Back on page 0 and Next on the
                // last item do nothing.
                if (viewPagerFeeds.currentItem!=0)
                viewPagerFeeds.currentItem-=1
            }
            R.id.btnNext -> {
                if (feed != null && viewPagerFeeds.currentItem<feed!!.gallery!!.size-1)
                viewPagerFeeds.currentItem+=1
            }
            R.id.btn_send -> {
                if (user != null) {
                    // Blank or whitespace-only input is ignored; the field is cleared as soon as
                    // the request is started, not when it succeeds.
                    if (!etComment.text.toString().isBlank()) {
                        postComment(etComment.text.toString())
                        etComment.setText("")
                    }

                } else {
                    val intent = Intent(currActivity, LoginActivity::class.java)
                    currActivity.startActivity(intent)
                }
            }
            R.id.viewMore, R.id.llComments -> {
                if (user != null) {
                    // The full comments screen gets the same feedId and whatever feed has loaded,
                    // possibly null.
                    FeedCommentsActivity.open(currActivity, feedId, feed)
                } else {
                    val intent = Intent(currActivity, LoginActivity::class.java)
                    currActivity.startActivity(intent)
                }
            }
            R.id.btnOptions -> {
                if (user != null) {
                    // The menu needs the loaded feed because showMenu compares its owner with the
                    // signed-in user.
                    if (feed != null) showMenu()
                } else {
                    val intent = Intent(currActivity, LoginActivity::class.java)
                    currActivity.startActivity(intent)
                }
            }
        }

    }

    /**
     * The post's owner gets a menu whose handled item deletes the post; anyone else gets one whose
     * report item opens the report dialog. Both listeners return true so the click counts as
     * consumed.
     */
    private fun showMenu() {
        val popup: PopupMenu
        if (user!!.id == feed!!.userId) {
            popup = PopupMenu(currActivity, btnOptions)
            popup.menuInflater.inflate(R.menu.post_menu, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.menuDelete)
                    callDeleteMyPost()
                true
            }
            popup.show()

        } else {
            popup = PopupMenu(currActivity, btnOptions)
            popup.menuInflater.inflate(R.menu.feed_menu, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.mReport -> showAlert()
                }
                true
            }
            popup.show()
        }
    }

    private fun callDeleteMyPost() {
        // Sends the locale, the device's ANDROID_ID, the device type and feedId; the other write
        // requests in this class pass MyAppSession.deviceId instead.
        val call = APIClient.clientV2.deletePost(
            MyAppSession.locale,
            Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID),
            MyAppSession.deviceType,
            feedId
        )
        APIClient.getResponse(call, currActivity, progress = true, responseInterface = object : RetrofitResponse {
            override fun onResponse(response: String?) {
                if (response != null) {
                    try {
                        // Only close the screen once the response parses as JSON
                        JSONObject(response.toString())
                        currActivity.finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Fills the header, counters, place line, media pager and like/options state from one Feed; it
     * is called from getExtras with the intent's feed or from getFeedDetails with the fetched one.
     */
    private fun setData(feed: Feed) {

        AppUtils.loadImageCrop(
            AppUtils.setImagePath(feed.postedImage, "UserProfileImg"),
            ivUser,
            R.drawable.profile, 100, 100
        )
        // setSpannableText runs first because it may show ivTravelling; the gallery block below
        // hides it again when there is media, so media takes precedence over the map image.
        setSpannableText(feed)
        tvTittle.text = """${feed.postedBy} ${getString(R.string.post)}"""
        tvDescription.text = feed.description
        tvTotalLikes.text = """${feed.totalLikes} ${currActivity.getString(R.string.likes)}"""
        tvTotalComments.text = """${feed.totalComments} ${currActivity.getString(R.string.comments)}"""
        tvTotalShares.text = """${feed.totalShares} ${currActivity.getString(R.string.shares)}"""
        // Builds the place suffix, e.g. city Paris and country France give "- Paris, France", only
        // a country gives "- France", and both blank give an empty suffix.
        val place = StringBuilder()
        if (!(feed.city.isNullOrBlank() && feed.country.isNullOrBlank())) {
            place.append("- ")
            if (!feed.city.isNullOrBlank() && !feed.country.isNullOrBlank())
                place.append("${feed.city}, ${feed.country}")
            else if (!feed.city.isNullOrBlank())
                place.append(feed.city)
            else
                feed.country?.let { place.append(it) }
        }
        // The publish date is converted from the server's UTC format to the post display format
        // and followed by a space and the place suffix.
        tvTimePlace.text = """${AppUtils.convertDateFormat(
            feed.publishDate,
            AppUtils.serverUTCDateTimeFormat,
            AppUtils.postDateTimeFormat
        )} $place"""

        // A null or empty gallery hides the whole media area.
        if (feed.gallery != null && feed.gallery!!.isNotEmpty()) {
            rlMedia.visibility = View.VISIBLE
            ivTravelling.visibility = View.GONE
            // The counter starts from the pager's current item, so a fresh pager shows "1/n".
            tvTotalGalleryPic.text = "${viewPagerFeeds.currentItem + 1}/${feed.gallery!!.size}"
            val adapterFeedGallery = AdapterFeedGallery(currActivity, feed.gallery as ArrayList<PostMedia>)

            onItemClick(adapterFeedGallery, feed.gallery!!)

            viewPagerFeeds.adapter = adapterFeedGallery
            // Keeps every page in memory so swiping back and forth does not rebuild pages.
            viewPagerFeeds.offscreenPageLimit = feed.gallery!!.size
            // A single item hides the counter and the Next arrow; Back starts hidden either way
            // until a page change shows it.
            if (feed.gallery!!.size > 1) {
                tvTotalGalleryPic.visibility = View.VISIBLE
                btnNext.visibility = View.VISIBLE
            } else {
                tvTotalGalleryPic.visibility = View.GONE
                btnNext.visibility = View.GONE
            }
        } else rlMedia.visibility = View.GONE

        // Like icon and options button reflect the isLiked and isReported flags as they were when
        // this was called.
        if (feed.isLiked)
            btnLikes.setImageResource(R.drawable.iv_like)
        else
            btnLikes.setImageResource(R.drawable.iv_dislike)
        if (feed.isReported) {
            btnOptions.visibility = View.GONE
        } else {
            btnOptions.visibility = View.VISIBLE
        }
    }

    /**
     * Opens images in a full-screen viewer and anything else in VideoActivity when a pager item is
     * tapped.
     */
    private fun onItemClick(adapterFeedGallery: AdapterFeedGallery, gallery: List<PostMedia>) {
        adapterFeedGallery.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int) {
                // Media type 0 is an image; anything else is played as a video
                if (gallery[position].mediaType==0) {
                    // Collects only the image items, e.g. gallery [image, video, image, image]
                    // tapped at position 3 yields three images and start index 2, because two
                    // images come before position 3.
                    val images= ArrayList<String>()
                    val gall = gallery.filter { it.mediaType==0 }
                    gall.forEach { images.add(AppUtils.setImagePath(it.media, "awsImage")) }
                    // The viewer only holds images, so start at the clicked image's index among them
                    ImageViewer.Builder(currActivity, images)
                        .setStartPosition(gallery.subList(0, position).count { it.mediaType == 0 })
                        .show()
                } else {
                    // Non-image media plays in VideoActivity from a URL built from the item's
                    // media name.
                    VideoActivity.open(
                        currActivity, "http://cdn.feedsite.example/uploads/videos/${gallery[position].media}")
                }
            }
        })
    }

    /**
     * Builds the author line as one styled string: the author's name, then a joining word if any
     * activity follows, then a check-in or travel clause, a tagged-friends clause and a tags
     * clause, each piece starting with a space. Fixed words use the book font and names use the
     * bold font; tag names are also red.
     */
    private fun setSpannableText(feed: Feed) {
        // The builder starts empty, so the author's name is the first text.
        val posted=""
        val spannableString = SpannableStringBuilder(posted)
        val circularStdBold0: Typeface? = ResourcesCompat.getFont(currActivity, R.font.circular_std_bold_0)
        val circularStdBook: Typeface? = ResourcesCompat.getFont(currActivity, R.font.circular_std_book)

        var word2: Spannable = SpannableString(feed.postedBy)
        word2.setSpan(
            CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.append(word2)


        // The joining word is added only when at least one later clause will be appended, so a
        // post with none of these shows just the author's name.
        if (feed.checkIn!=null || feed.travelingFrom!=null ||
            feed.travelingTo!=null || !feed.taggedFriends.isNullOrEmpty() || !feed.tagsIds.isNullOrEmpty()) {
            val spc=" ${currActivity.getString(R.string.was)}"
            word2 = SpannableString(spc)
            word2.setSpan(
                CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.append(word2)
        }
        // A check-in takes precedence: travel destinations are shown only when checkIn is null.
        // Both branches load the same map image into ivTravelling, and with none of the three set
        // the map view is hidden.
        if (feed.checkIn!=null || feed.travelingFrom!=null || feed.travelingTo!=null) {
            ivTravelling.visibility = View.VISIBLE
            if(feed.checkIn!=null){
                var spc=" ${currActivity.getString(R.string.checked_in)}"
                word2 = SpannableString(spc)
                word2.setSpan(
                    CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.append(word2)
                spc=" ${feed.checkIn!!.name}"
                word2 = SpannableString(spc)
                word2.setSpan(
                    CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.append(word2)

                AppUtils.loadImageInside(
                    AppUtils.setImagePath(feed.mapImage, "awsImage"),
                    ivTravelling,
                    R.drawable.placeholder_rect, 200, 550
                )

            }else {
                // Travel clause: the lowercased travelling word, then an optional "to" destination
                // and then an optional "from" origin, so with both set the destination is named
                // before the origin.
                var spc=" ${currActivity.getString(R.string.title_travelling).toLowerCase()}"
                word2 = SpannableString(spc)
                word2.setSpan(
                    CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.append(word2)
                if (feed.travelingTo!=null) {
                    spc = " ${currActivity.getString(R.string.to).toLowerCase()}"
                    word2 = SpannableString(spc)
                    word2.setSpan(
                        CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.append(word2)
                    spc = " ${feed.travelingTo!!.name}"
                    word2 = SpannableString(spc)
                    word2.setSpan(
                        CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.append(word2)

                }
                if (feed.travelingFrom!=null) {
                    spc = " ${currActivity.getString(R.string.from).toLowerCase()}"
                    word2 = SpannableString(spc)
                    word2.setSpan(
                        CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.append(word2)
                    spc = " ${feed.travelingFrom!!.name}"
                    word2 = SpannableString(spc)
                    word2.setSpan(
                        CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.append(word2)

                }
                AppUtils.loadImageInside(
                    AppUtils.setImagePath(feed.mapImage, "awsImage"),
                    ivTravelling,
                    R.drawable.placeholder_rect, 200, 550
                )

            }

        }else {
            ivTravelling.visibility = View.GONE
        }



        // Only the first friend is named and the rest are counted, e.g. three tagged friends give
        // the first name followed by "and 2 others" in the resource strings' words.
        if (!feed.taggedFriends.isNullOrEmpty()) {
            val spc=" ${currActivity.getString(R.string.with)}"

            word2 = SpannableString(spc)
            word2.setSpan(
                CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.append(word2)

            word2 = SpannableString(" ${feed.taggedFriends!![0].name}")
            word2.setSpan(
                CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.append(word2)

            if (feed.taggedFriends!!.size > 1) {
                word2 = SpannableString(" ${currActivity.getString(R.string.and)}")
                word2.setSpan(
                    CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.append(word2)

                word2 = SpannableString(" ${(feed.taggedFriends!!.size - 1)} ${currActivity.getString(R.string.others)}")
                word2.setSpan(
                    CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.append(word2)
            }

        }
        // Same pattern for tags: the first tag name in bold red, then "and" and the count of
        // remaining tags, also bold red, when there are two or more.
        if (!feed.tagsIds.isNullOrEmpty()) {
            val spc=" ${currActivity.getString(R.string.posted_in)}"

            word2 = SpannableString(spc)
            word2.setSpan(
                CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.append(word2)

            word2 = SpannableString(" ${feed.tagsIds!![0].tagName}")

            word2.setSpan(
                CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            word2.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(currActivity, R.color.colorRed)), 0, word2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.append(word2)
            if (feed.tagsIds!!.size > 1) {
                word2 = SpannableString(" ${currActivity.getString(R.string.and)}")
                word2.setSpan(
                    CustomTypefaceSpan("", circularStdBook), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.append(word2)

                word2 = SpannableString(" ${(feed.tagsIds!!.size - 1)} ${currActivity.getString(R.string.others)}")
                word2.setSpan(
                    CustomTypefaceSpan("", circularStdBold0), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                word2.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(currActivity, R.color.colorRed)), 0, word2.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.append(word2)
            }

        }
        // LinkMovementMethod lets clickable spans respond to touches; the spans added above are
        // font and colour spans.
        tvPostedBy.movementMethod = LinkMovementMethod.getInstance()
        tvPostedBy.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    /**
     * Fetches the post by feedId, marks it with the locally stored like and report state, and
     * fills the views with it.
     */
    private fun getFeedDetails() {
        APIClient.getResponse(APIClient.clientV2.getFeedDetails(MyAppSession.locale, feedId),
            currActivity = currActivity,
            progress = true,
            responseInterface = object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        try {
                            val temp = JSONObject(response.toString())
                            // Parses the object under data; if parsing gives no Feed, feed stays
                            // null and the views are left unfilled.
                            feed = Gson().fromJson(temp.optString("data"), Feed::class.java)
                            if (feed!=null) {
                                // Like and report state come from the locally stored actions, not
                                // from the response: isLiked is true only when the saved likes
                                // list contains this id, and the == true comparison turns a
                                // missing store or list into false.
                                val act = MyAppPreferences.getInstance(currActivity).feedActions
                                feed!!.isLiked = act?.feedLikes?.contains(feed!!.id)==true
                                feed!!.isReported = act?.feedReports?.contains(feed!!.id)==true

                                setData(feed!!)
                                // Both this callback and getComments set viewMore because the two
                                // requests can finish in either order; whichever finishes last
                                // decides with both results present.
                                if(feed!!.totalComments > commentList.size)
                                    viewMore.visibility=View.VISIBLE
                                else
                                    viewMore.visibility=View.GONE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        )
    }

    /**
     * True while the comment request is outstanding.
     */
    private var isLoading = false

    /**
     * Requests this feed's comments with "oldest" and an empty string as arguments, marks the ones
     * the user has liked from the stored actions, and appends them to the list.
     */
    private fun getComments() {
        isLoading = true
        APIClient.getResponse(APIClient.clientV2.getFeedComments(MyAppSession.locale, "oldest", "", feedId),
            currActivity = currActivity,
            progress = false,
            responseInterface = object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    isLoading = false
                    if (response != null) {
                        try {
                            val temp = JSONObject(response.toString())
                            val type = object : TypeToken<ArrayList<Comments>>() {
                            }.type
                            val data = Gson().fromJson<ArrayList<Comments>>(temp.optString("data"), type)
                            if (data != null) {
                                val act = MyAppPreferences.getInstance(currActivity).feedActions

                                // isLiked is true only for comment ids present in the saved
                                // comment likes; a missing store gives false.
                                data.forEach {
                                    it.isLiked = act?.feedCommentsLikes?.contains(it.id)==true
                                }
                                // Appends behind any comments already inserted at the top by
                                // postComment or the receiver.
                                commentList.addAll(data)
                                adapter.notifyDataSetChanged()
                            }
                            // Checked against feed being non-null since the details request may
                            // not have answered yet; viewMore is shown only while the total
                            // reported by the feed exceeds the comments loaded.
                            if (feed!=null && feed!!.totalComments > commentList.size)
                                viewMore.visibility=View.VISIBLE
                            else
                                viewMore.visibility=View.GONE
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        ).let {
            // getResponse returns a Boolean; when it is false the flag is cleared here instead of
            // waiting for onResponse.
            if (!it)
                isLoading = false
        }
    }

    /**
     * Posts the comment and, on a non-null response, shows the server's comment at the top, bumps
     * the count and broadcasts it.
     */
    private fun postComment(comment: String) {
        APIClient.getResponse(
            APIClient.clientV2.postFeedComment(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, feedId,comment),
            currActivity = currActivity,
            progress = true,
            responseInterface = object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        // The new comment comes back under data; its author fields are filled from
                        // the stored user details before it is inserted.
                        val jb=JSONObject(response)
                        val comment = Gson().fromJson(jb.optString("data"), Comments::class.java)
                        if (comment != null) {
                            feed!!.totalComments=feed!!.totalComments+1
                            tvTotalComments.text = """${feed!!.totalComments} ${currActivity.getString(R.string.comments)}"""
                            val user = MyAppPreferences.getInstance(currActivity).userDetails!!
                            comment.userId = user.id
                            comment.postedBy = user.name
                            comment.postedImage = user.profileImage
                            // Inserting at index 0 with notifyItemInserted(0) puts the newest
                            // comment first without rebinding the rest of the list.
                            commentList.add(0, comment)
                            adapter.notifyItemInserted(0)
                            // Broadcast with action 1 and the new total but no comment extra; this
                            // activity's own receiver acts on action 1 only when a comment extra
                            // is present, so it does not insert the comment a second time.
                            val intent = Intent("feed.receiver")
                            intent.putExtra("action", 1)
                            intent.putExtra("feedId", feedId)
                            intent.putExtra("totalComments", feed!!.totalComments)
                            currActivity.sendBroadcast(intent)
                        }
                    }
                }
            }
        )
    }

    /**
     * Sends the like; the screen already shows it as liked from onClick.
     */
    private fun likeFeed() {

        APIClient.getResponse(APIClient.clientV2.likeFeed(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType,feedId),
            currActivity = currActivity,
            progress = false,
            responseInterface = object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        // Records the like at the front of the saved likes list, creating the
                        // store and the list when missing; getFeedDetails reads this list to set
                        // isLiked on later loads.
                        var mFeedActions = MyAppPreferences.getInstance(currActivity).feedActions
                        if (mFeedActions==null)
                            mFeedActions=FeedActions()
                        if (mFeedActions.feedLikes==null)
                            mFeedActions.feedLikes=ArrayList()
                        (mFeedActions.feedLikes as ArrayList<String>).add(0,feedId)
                        MyAppPreferences.getInstance(currActivity).saveFeedActions(mFeedActions)
                        // Action 0 with likeAction true and the current count; the receiver in
                        // this class has no branch for action 0 and ignores it.
                        val intent = Intent("feed.receiver")
                        intent.putExtra("action", 0)
                        intent.putExtra("feedId", feedId)
                        intent.putExtra("likeAction", true)
                        intent.putExtra("totalLikes", feed!!.totalLikes)
                        currActivity.sendBroadcast(intent)
                    }else{
                        // A null response undoes the optimistic like: flag off, count down by one
                        // and the unliked icon back.
                        feed!!.isLiked=false
                        feed!!.totalLikes-=1
                        tvTotalLikes.text = """${feed!!.totalLikes} ${currActivity.getString(R.string.likes)}"""
                        btnLikes.setImageResource(R.drawable.iv_dislike)

                    }
                }
            }
        )
    }

    /**
     * Mirror of likeFeed's callback: on a non-null response removes this id from the saved likes
     * list and broadcasts the unlike with the current count; on a null response restores the liked
     * state, count and icon that onClick cleared.
     */
    private inner class DisLikeFeedResponse : RetrofitResponse {
        override fun onResponse(response: String?) {
            if (response != null) {
                var mFeedActions = MyAppPreferences.getInstance(currActivity).feedActions
                if (mFeedActions==null)
                    mFeedActions=FeedActions()
                if (mFeedActions.feedLikes==null)
                    mFeedActions.feedLikes=ArrayList()
                (mFeedActions.feedLikes as ArrayList<String>).remove(feedId)
                MyAppPreferences.getInstance(currActivity).saveFeedActions(mFeedActions)
                val intent = Intent("feed.receiver")
                intent.putExtra("action", Constant.ACTION_DISLIKE)
                intent.putExtra("feedId", feedId)
                intent.putExtra("likeAction", false)
                intent.putExtra("totalLikes", feed!!.totalLikes)
                currActivity.sendBroadcast(intent)
            }else{
                feed!!.isLiked=true
                feed!!.totalLikes+=1
                tvTotalLikes.text = """${feed!!.totalLikes} ${currActivity.getString(R.string.likes)}"""
                btnLikes.setImageResource(R.drawable.iv_like)
            }
        }
    }


    /**
     * Sends the unlike; the screen already shows it as unliked from onClick.
     */
    private fun disLikeFeed() {

        APIClient.getResponse(APIClient.clientV2.unlikeFeed(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType,feedId),
            currActivity = currActivity,
            progress = false,
            responseInterface = DisLikeFeedResponse()
        )
    }

    /**
     * Increments the share count only after a non-null response and broadcasts action 4 with the
     * new total, which the receiver in this class does not handle.
     */
    private fun shareFeed() {
        APIClient.getResponse(APIClient.clientV2.shareFeed(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType,feedId),
            currActivity = currActivity,
            progress = false,
            responseInterface = object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        feed!!.totalShares += 1
                        tvTotalShares.text = """${feed!!.totalShares} ${currActivity.getString(R.string.shares)}"""
                        val intent = Intent("feed.receiver")
                        intent.putExtra("action", 4)
                        intent.putExtra("feedId", feedId)
                        intent.putExtra("totalShares", feed!!.totalShares)
                        currActivity.sendBroadcast(intent)
                    }
                }
            }
        )
    }

    @SuppressLint("InflateParams")
    private fun showAlert() {

        val alertDialog = AlertDialog.Builder(currActivity)
        val itemView = layoutInflater.inflate(R.layout.dialog_feed_report, null, false)
        alertDialog.setView(itemView)
        val dialog = alertDialog.create()
        itemView.findViewById<CircularBookTextView>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The description is trimmed, so spaces alone count as blank.
                val comment = itemView.findViewById<CircularBookRegularEditText>(R.id.et_description).text.toString().trim()

                if (comment.isBlank()) {
                    itemView.findViewById<CircularBookTextView>(R.id.tvdescription_error).visibility = View.VISIBLE

                } else {
                    itemView.findViewById<CircularBookTextView>(R.id.tvdescription_error).visibility = View.GONE
                    reportFeed(dialog, comment)
                }


            }
        })
        dialog.show()

    }

    /**
     * Reports the post with the user's text; on a non-null response closes the form, stores the
     * report id, marks the feed reported and hides the options button.
     */
    private fun reportFeed(dialog: AlertDialog, comment: String) {
        APIClient.getResponse(APIClient.clientV2.reportFeed(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType,feedId,comment),
            currActivity = currActivity,
            progress = false,
            responseInterface = object : RetrofitResponse {
                override fun onResponse(response: String?) {
                    if (response != null) {
                        dialog.dismiss()
                        var mFeedActions = MyAppPreferences.getInstance(currActivity).feedActions
                        if (mFeedActions==null)
                            mFeedActions=FeedActions()
                        if (mFeedActions.feedReports==null)
                            mFeedActions.feedReports=ArrayList()
                        (mFeedActions.feedReports as ArrayList<String>).add(0,feedId)
                        MyAppPreferences.getInstance(currActivity).saveFeedActions(mFeedActions)
                        feed!!.isReported=true
                        btnOptions.visibility=View.GONE
                        // The confirmation dialog shows the user's own report text as its message.
                        reportSuccessDialog(comment)
                    }
                }
            }
        )
    }
    /**
     * Simple confirmation dialog whose OK button only dismisses it.
     */
    private fun reportSuccessDialog(message: String) {

        val builder = AlertDialog.Builder(currActivity)
        builder.setTitle(currActivity.getString(R.string.reported_successfully))
        builder.setMessage(message)
        builder.setPositiveButton(currActivity.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }


    /**
     * Listens for "feed.receiver" broadcasts and dispatches on the action extra, which is 0 when
     * absent: 1 inserts a comment, 2 updates one comment's like state and count, 3 updates one
     * comment's totalComments. Other actions, including the 0 and 4 sent by likeFeed and
     * shareFeed, fall through the when and change nothing.
     */
    private fun initReceiver() {
        feedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                when (intent.getIntExtra("action", 0)) {
                    1 -> {
                        val feedId = intent.getStringExtra("feedId")
                        val comment = intent.getSerializableExtra("comment")

                        if (comment != null) {
                            val commentM = comment as Comments
                            // The comment is inserted only for this screen's feed and only if no
                            // comment with the same id is already in the list, so a repeated
                            // broadcast does not duplicate it.
                            if (feedId == this@FeedDetailsActivity.feedId) {
                                val isExist = commentList.any { it.id == commentM.id }
                                if (!isExist) {
                                    // The total comes from the broadcast and becomes 0 if the
                                    // extra is missing.
                                    feed!!.totalComments = intent.getIntExtra("totalComments", 0)
                                    tvTotalComments.text =
                                        """${feed!!.totalComments} ${currActivity.getString(R.string.comments)}"""
                                    commentList.add(0, commentM)
                                    adapter.notifyItemInserted(0)
                                }
                            }
                        }
                    }
                    2 -> {
                        if (intent.getStringExtra("feedId") == this@FeedDetailsActivity.feedId) {

                            val commentId = intent.getStringExtra("commentId")
                            val totalLikes = intent.getIntExtra("totalLikes", 0)
                            // Updates every comment whose id matches, notifying the adapter for
                            // just those rows.
                            commentList.forEachIndexed { i, comment ->
                                if (comment.id == commentId) {
                                    comment.totalLikes = totalLikes
                                    comment.isLiked = intent.getBooleanExtra(
                                        "likeAction",
                                        false
                                    )
                                    adapter.notifyItemChanged(i)
                                }
                            }
                        }
                    }
                    3 -> {
                        if (intent.getStringExtra("feedId") == this@FeedDetailsActivity.feedId) {

                            val commentId = intent.getStringExtra("commentId")
                            val totalComments = intent.getIntExtra("totalComments", 0)
                            // Sets the matching comment's own totalComments from the broadcast, 0
                            // when the extra is missing, and refreshes that row.
                            commentList.forEachIndexed { i, comment ->
                                if (comment.id == commentId) {
                                    comment.totalComments = totalComments
                                    adapter.notifyItemChanged(i)
                                }
                            }
                        }
                    }


                }
            }
        }
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(feedReceiver, IntentFilter("feed.receiver"))
    }

    /**
     * Both listeners are attached to the same event name, so each socket event reaches both; the
     * socket is connected if it is not already. Nothing happens when the session holds no socket.
     */
    private fun socket() {
        if (MyAppSession.mSocket != null) {
            MyAppSession.mSocket!!.on("socketEvent", feedListener)
            MyAppSession.mSocket!!.on("socketEvent", feedEventListener)
            if (!MyAppSession.mSocket!!.connected()) MyAppSession.mSocket!!.connect()
        }
    }

    /**
     * Held in a field so onDestroy can remove the same instance that socket() registered.
     */
    private val feedEventListener = FeedEventListener(this)

    /**
     * Handles socket payloads on the UI thread because it touches views and commentList; the first
     * argument is cast to JSONObject and its action field picks the branch.
     */
    private val feedListener = Emitter.Listener { args ->

        if (args.isNotEmpty()) runOnUiThread {
            val json = args[0] as JSONObject

            if (json.optString(Constant.ACTION) == Constant.COMMENT && json.optString(Constant.FEED_ID) == feedId ) {
                val data = Gson().fromJson(json.optString(Constant.DATA), Comments::class.java)
                // Skips comments posted by the signed-in user; with no user, every comment for
                // this feed is passed on.
                if (data != null && (user==null || data.userId != user.id)) {
                    val action: Int
                    feed!!.totalComments = json.optInt(Constant.TOTAL_COMMENTS)
                    // An edit ("isEdit" equal to "1") of a comment already in the list becomes a
                    // modify action; an edit of an unknown comment, or a new comment, is sent as a
                    // plain comment action.
                    action = if (json.optString("isEdit") == "1") {
                        val isExist = commentList.any { it.id == data.id }
                        if (isExist) {
                            Constant.ACTION_COMMENT_MODIFY
                        } else {
                            Constant.ACTION_COMMENT
                        }
                    } else {
                        Constant.ACTION_COMMENT
                    }
                    // The event is re-broadcast with the comments-receiver action name from
                    // Constant, carrying the comment and the total taken from the event.
                    val intent = Intent(Constant.COMMENTS_RECEIVER)
                    intent.putExtra(Constant.ACTION, action)
                    intent.putExtra(Constant.FEED_ID, feedId)
                    intent.putExtra(Constant.COMMENT, data)
                    intent.putExtra(Constant.TOTAL_COMMENTS, feed!!.totalComments)
                    currActivity.sendBroadcast(intent)
                }
            } else if (json.optString(Constant.ACTION) == Constant.COMMENT_DELETE) {
                // A delete is forwarded only when the comment id is present in commentList,
                // together with the new total from the event.
                val commentId = json.optString(Constant.COMMENT_ID)
                val feedId = json.optString(Constant.FEED_ID)
                if (feedId == feedId) {
                    val isExist = commentList.any { it.id == commentId }
                    if (isExist) {
                        feed!!.totalComments = json.optInt(Constant.TOTAL_COMMENTS)

                        val intent = Intent(Constant.COMMENTS_RECEIVER)
                        intent.putExtra(Constant.ACTION, Constant.ACTION_COMMENT_DELETE)
                        intent.putExtra(Constant.FEED_ID, feedId)
                        intent.putExtra(Constant.COMMENT_ID, commentId)
                        intent.putExtra(Constant.TOTAL_COMMENTS, feed!!.totalComments)
                        currActivity.sendBroadcast(intent)
                    }
                }
            } else if (json.optString(Constant.ACTION) == Constant.LIKE_COMMENT && json.optString(Constant.FEED_ID) == feedId) {
                val data = Gson().fromJson(json.optString(Constant.DATA), CommentLike::class.java)
                if (data != null && (user==null || data.userId != user.id)) {
                    // A likeStatus of "0" means the comment was unliked; any other value,
                    // including a missing one, counts as liked.
                    val isLiked: Boolean = !json.optString("likeStatus").equals("0")
                    val action: Int = if (isLiked) {
                        Constant.ACTION_LIKE_COMMENT
                    } else {
                        Constant.ACTION_DISLIKE_COMMENT
                    }
                    val intent = Intent(Constant.COMMENTS_RECEIVER)
                    intent.putExtra(Constant.ACTION, action)
                    intent.putExtra(Constant.COMMENT_ID, data.likeableId)
                    intent.putExtra(Constant.LIKE_ACTION, isLiked)
                    intent.putExtra(Constant.TOTAL_LIKES, json.optInt(Constant.TOTAL_LIKES))
                    currActivity.sendBroadcast(intent)
                }
            } else if (json.optString(Constant.ACTION) == Constant.SHARE_FEED && json.optString(Constant.FEED_ID) == feedId) {
                // Share events change the share count directly on this screen instead of being
                // re-broadcast.
                feed!!.totalShares=json.optInt(Constant.TOTAL_SHARES)
                tvTotalShares.text="${feed!!.totalShares} ${currActivity.getString(R.string.shares)}"
            }
        }
    }

    /**
     * Undoes initReceiver and socket(); off receives the same listener objects that were passed to
     * on, which is why both are stored in fields.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(feedReceiver)
        MyAppSession.mSocket?.off("socketEvent", feedListener)
        MyAppSession.mSocket?.off("socketEvent", feedEventListener)
    }

}
