/*
 * Drives Home, the feed and the post screens under Robolectric against a local backend. Posts,
 * comments and translations are seeded through its feed area, and a user is signed in by storing a
 * User with a server-issued token in the preferences. Each test resets preferences and feed data
 * before and after it runs, and drops the socket so the next test connects afresh. Screens are
 * chained by reading the intents Robolectric records and passing results back by hand. Actions by
 * other users are sent as raw HTTP requests, so socket events must update the open screens live.
 */
package app.wm.chinatravel

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.wm.chinatravel.activities.ChooseLocationActivity
import app.wm.chinatravel.activities.CityFeedsActivity
import app.wm.chinatravel.activities.CommentsReplyActivity
import app.wm.chinatravel.activities.CreatePostActivity
import app.wm.chinatravel.activities.FeedCommentsActivity
import app.wm.chinatravel.activities.FeedDetailsActivity
import app.wm.chinatravel.activities.FilterActivity
import app.wm.chinatravel.activities.GroupDetailActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.activities.PlacesActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.adapters.ViewPagerAdapter
import app.wm.chinatravel.fragments.FeedsContainer
import app.wm.chinatravel.fragments.FeedsFragment
import app.wm.chinatravel.fragments.Fragment_Filter_City
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.utils.MyAppPreferences
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.row_feeds.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import stubs.servers.FeedApi
import stubs.servers.StubServers
import stubs.servers.UserRecord

/** Home and the feed: tabs, reading, posting, likes, comments, sharing, reporting, filters, translation, routing. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    /**
     * Resolves the backend on every access rather than holding one reference across tests.
     */
    private val backend get() = StubServers.startOnce().backend()
    private val feedApi get() = backend.area(FeedApi::class.java)
    /**
     * The app's preferences singleton, where the signed-in user and cached feeds live.
     */
    private val prefs get() = MyAppPreferences.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun fresh() {
        StubServers.startOnce()
        // A fixed ANDROID_ID gives every request the same device identity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "feed-test-device")
        try {
            // Picasso allows a singleton to be set only once per process. Later tests reach the
            // catch below and keep the first instance.
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build())
        } catch (e: IllegalStateException) {
            // already set by an earlier test
        }
        // Clears the stored user, cached feeds and feed actions, and empties the server's posts
        // and comments, so no test sees another's data.
        prefs.saveUserDetails(null)
        prefs.clearFeeds()
        prefs.clearFeedActions()
        synchronized(backend) { feedApi.posts.clear(); feedApi.comments.clear() }
    }

    @After
    fun signOut() {
        prefs.saveUserDetails(null)
        prefs.clearFeeds()
        prefs.clearFeedActions()
        // Disconnects and forgets the socket, so the next test's Home opens a new connection as
        // its own user.
        MyAppSession.mSocket?.disconnect()
        MyAppSession.mSocket = null
    }

    private fun account(name: String): UserRecord {
        // Each call takes the next value of a named counter, so every account gets its own mobile
        // number: a counter value of 3 gives "510000003".
        val a = backend.newUser(966, (510000000 + backend.nextId("feed-test-mobiles")).toString(), "secret1")
        a.name = name
        a.countryId = 2
        return a
    }

    /** Signs the account in on this device (stored user with a server token). */
    private fun signIn(a: UserRecord): UserRecord {
        // Stores a user carrying a server-issued token, which is what the app reads to treat the
        // device as signed in.
        val user = User()
        user.id = a.id
        user.name = a.name
        user.countryId = a.countryId
        user.token = backend.issueToken(a)
        prefs.saveUserDetails(user)
        return a
    }

    /**
     * setup() runs the activity through create, start and resume, so the screen is visible when
     * this returns.
     */
    private fun openHome(intent: Intent? = null): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()

    private fun feedsOrNull(home: HomeActivity): FeedsFragment? {
        // Page 0 of Home's pager is the feeds container, and the feed list is its child fragment.
        val container = (home.viewpager.adapter as ViewPagerAdapter).getItem(0) as FeedsContainer
        // Returns null until the container is attached, because its child fragment manager cannot
        // be read before then.
        return if (container.isAdded) container.childFragmentManager.fragments.filterIsInstance<FeedsFragment>().firstOrNull() else null
    }

    private fun feeds(home: HomeActivity): FeedsFragment {
        // The feed fragment is created asynchronously, so callers wait here until its view exists.
        waitFor("feed tab shown") { feedsOrNull(home)?.view != null }
        return feedsOrNull(home)!!
    }

    /**
     * Builds the counter text as the screens show it: 1 with the likes string gives "1 " followed
     * by that string.
     */
    private fun count(n: Int, label: Int) = "$n " + RuntimeEnvironment.getApplication().getString(label)

    private fun list(f: FeedsFragment) = f.rootView.findViewById<RecyclerView>(R.id.recycler)

    /** The row at position, laid out. */
    private fun row(rv: RecyclerView, position: Int): View {
        // Measures at 720 pixels wide with up to 20000 pixels of height, so a long list lays out
        // enough rows to reach the requested position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 720, rv.measuredHeight)
        // The holder is null if the position was not laid out, and the !! then fails the test at
        // that point.
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun descriptions(f: FeedsFragment) = f.feedList.map { it.description }

    @Test
    fun homeShowsFourTabsAndGuestIsSentToSignInToLike() {
        // The post's third argument is the city id; here it is 2.
        feedApi.addPost(account("Author"), "Morning at the Bund", 2, null)
        // a phone on Wi-Fi alone has no mobile network at all
        val networks = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Removing the mobile network entry leaves Wi-Fi as the only connection the app can find.
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        val home = openHome()
        assertEquals(4, home.viewpager.adapter!!.count)
        val bar = home.findViewById<View>(R.id.llBottomBar)
        // Each bottom-bar tab must switch the pager to its page. The loop ends on the feeds tab,
        // which the rest of the test reads.
        for ((tab, index) in listOf(R.id.llCity to 1, R.id.llNotification to 2, R.id.llMore to 3, R.id.llFeeds to 0).map { bar.findViewById<View>(it.first) to it.second }) {
            tab.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(index, home.viewpager.currentItem)
        }
        val f = feeds(home)
        waitFor("the post is listed") { descriptions(f) == listOf("Morning at the Bund") }
        val row = row(list(f), 0)
        assertEquals("Morning at the Bund", row.tvDescription.text.toString())
        // A guest's like must open the sign-in screen instead of reaching the server, so the post
        // keeps zero likes.
        row.btnLikes.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(0, feedApi.posts[0].likes.size)
    }

    /** The activity this one started last, built and shown. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): Pair<Intent, T> {
        // Fails at once if the last started activity is not of the expected class, before any
        // attempt to build it.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Pair(intent, Robolectric.buildActivity(type, intent).setup().get())
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Another client's request to the stand-in, signed in as a. */
    private fun call(a: UserRecord, method: String, path: String, form: String) {
        // DELETE sends its form in the query string; every other method writes it as the request
        // body.
        val c = URL(RuntimeEnvironment.getApplication().getString(R.string.api_base_url_v2) + path + if (method == "DELETE") "?$form" else "").openConnection() as HttpURLConnection
        c.requestMethod = method
        // Signs the request as the given account with a freshly issued bearer token.
        c.setRequestProperty("Authorization", "Bearer " + backend.issueToken(a))
        if (method != "DELETE") {
            c.doOutput = true
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        // Reading responseCode sends the request. A status other than 200 fails the test.
        assertEquals(200, c.responseCode)
    }

    /** Taps an entry of the popup menu on screen. */
    private fun popupChoose(title: String) {
        // The popup's content view is taken to be the ListView itself, and entries are matched on
        // their displayed title.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        // Passes the built row view and item id so the click reaches the list's item listener as a
        // real tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        // Idling lets whatever the menu choice posts to the main thread run before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readFeedWithPagingAndRefreshThenOpenPostGallery() {
        val author = account("Traveller")
        // The gallery post is added first, so it is the oldest post and ends up last in a
        // newest-first feed.
        val withGallery = feedApi.addPost(author, "Two photos of Beijing", 1, null)
        for (i in 1..11) feedApi.addPost(author, "Post $i", 1, null)
        synchronized(backend) {
            // Adds two gallery entries to the post under the lock on the backend; the post screen
            // later shows "1/2" and then "2/2".
            for (m in listOf("a.jpg", "b.jpg")) withGallery.gallery.add(com.google.gson.JsonParser.parseString("{\"_id\":\"$m\",\"media\":\"$m\",\"media_type\":0}"))
        }
        signIn(account("Reader"))
        val home = openHome()
        val f = feeds(home)
        // Twelve posts load as a first page of ten, starting with the newest, "Post 11".
        waitFor("first page") { f.feedList.size == 10 && descriptions(f)[0] == "Post 11" }
        // Laying out the last row reaches the end of the list and must fetch the second page,
        // bringing the total to 12.
        row(list(f), 9)
        waitFor("second page after scrolling") { f.feedList.size == 12 && descriptions(f).last() == "Two photos of Beijing" }

        feedApi.addPost(author, "Fresh post", 2, null)
        // Refresh discards the loaded pages and reloads the first page of ten, now headed by the
        // new post.
        f.onRefresh()
        waitFor("refresh shows the new post first") { descriptions(f).firstOrNull() == "Fresh post" && f.feedList.size == 10 }
        row(list(f), 9)
        // Thirteen posts in all after paging again.
        waitFor("paged again") { f.feedList.size == 13 }

        // Position 12 is the oldest post, the one with the gallery.
        row(list(f), 12).performClick()
        val (_, details) = next(home, FeedDetailsActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Two photos of Beijing", text(details.window.decorView, R.id.tvDescription))
        assertEquals("1/2", text(details.window.decorView, R.id.tvTotalGalleryPic))
        details.findViewById<View>(R.id.btnNext).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2/2", text(details.window.decorView, R.id.tvTotalGalleryPic))
        assertEquals(View.GONE, details.findViewById<View>(R.id.btnNext).visibility)
    }

    @Test
    fun createPostWithPhotoCheckInCountryAndCityShowsItFirst() {
        val me = signIn(account("Poster"))
        feedApi.addPost(account("Other"), "Older post", null, null)
        val home = openHome()
        val f = feeds(home)
        waitFor("feed loaded") { f.feedList.size == 1 }
        // Home's create-post button, in the menu of the bar's middle button
        home.iv_others.performClick()
        home.llCreatePost.performClick()
        // Home's create-post menu entry must open the create screen with type 5 in its intent.
        assertEquals(5, next(home, CreatePostActivity::class.java).first.getIntExtra("type", 0))

        f.rootView.findViewById<View>(R.id.llPost).performClick()
        val (_, create) = next(home, CreatePostActivity::class.java)
        waitFor("categories loaded") { create.findViewById<RecyclerView>(R.id.rvTags).adapter!!.itemCount > 0 }
        // Posting with nothing entered must show the empty-post toast and keep the screen open.
        create.findViewById<View>(R.id.btnPost).performClick()
        assertEquals(create.getString(R.string.empty_post), ShadowToast.getTextOfLatestToast())
        assertFalse(create.isFinishing)
        // Picks the first category; the finished post must carry exactly one tag id.
        row(create.findViewById(R.id.rvTags), 0).performClick()
        create.findViewById<EditText>(R.id.etDescription).setText("Lunch at #Niujie")

        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg")
        // A 2048-byte file, so the uploaded file can be found on the server by its size.
        photo.writeBytes(ByteArray(2048) { it.toByte() })
        create.findViewById<View>(R.id.ivAddImage).performClick()
        // Answers the image picker with the file's URI, which must add exactly one media item.
        shadowOf(create).receiveResult(shadowOf(create).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals(1, create.findViewById<RecyclerView>(R.id.rvMedia).adapter!!.itemCount)

        create.findViewById<View>(R.id.ivAddCheckIn).performClick()
        val (placesIntent, places) = next(create, PlacesActivity::class.java)
        val placeList = places.findViewById<RecyclerView>(R.id.recycler)
        waitFor("places listed") { placeList.adapter!!.itemCount > 20 }
        places.findViewById<EditText>(R.id.etSearch).setText("Niujie Mosque")
        Thread.sleep(700)
        waitFor("place found") { placeList.adapter!!.itemCount == 1 }
        row(placeList, 0).performClick()
        shadowOf(create).receiveResult(placesIntent, shadowOf(places).resultCode, shadowOf(places).resultIntent)
        assertEquals(create.getString(R.string.checked_in) + " Niujie Mosque", text(create.window.decorView, R.id.tvCheckIn))

        // With text, tag, photo and check-in set, Post must open the location chooser rather than
        // finish the create screen.
        create.findViewById<View>(R.id.btnPost).performClick()
        val (locationIntent, location) = next(create, ChooseLocationActivity::class.java)
        waitFor("countries known") { prefs.countries != null }
        for ((picker, name) in listOf(R.id.llPickCountry to "China", R.id.llPickCity to "Beijing")) {
            // The option lists load asynchronously, so the picker is clicked again on each poll
            // until the dialog lists the wanted name.
            waitFor("$name offered") {
                location.findViewById<View>(picker).performClick()
                val rv = ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rvDialog)
                rv != null && rv.adapter!!.itemCount > 0 && (0 until rv.adapter!!.itemCount).any { text(row(rv, it), R.id.tvCountryName) == name }
            }
            val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvDialog)
            // Taps the row whose name matches, first for the country and then for the city.
            row(rv, (0 until rv.adapter!!.itemCount).first { text(row(rv, it), R.id.tvCountryName) == name }).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Beijing", text(location.window.decorView, R.id.tvCityName))
        location.findViewById<View>(R.id.btnPostNow).performClick()
        // The chooser's result goes back to the create screen, which must then finish.
        shadowOf(create).receiveResult(locationIntent, shadowOf(location).resultCode, shadowOf(location).resultIntent)
        assertTrue(create.isFinishing)

        waitFor("the new post is first in the feed") { descriptions(f).firstOrNull() == "Lunch at #Niujie" }
        val post = feedApi.posts.last()
        assertEquals(me.id, post.userId)
        assertEquals(1, post.countryId)
        assertEquals(1, post.cityId)
        assertEquals("mosques", post.checkInAttribute)
        assertEquals(1, post.tagIds.size)
        val media = post.gallery[0].asJsonObject.get("media").asString
        assertTrue(backend.files().any { it.key.endsWith(media) && it.bytes.size == 2048 })
        // The row's posted-by line joins the author's name with the check-in text.
        assertEquals("Poster " + create.getString(R.string.checked_in) + " Niujie Mosque", row(list(f), 0).tvPostedBy.text.toString())
    }

    @Test
    fun likeAndUnlikeThenAnotherUsersLikeArrivesBySocket() {
        val author = account("Author")
        val post = feedApi.addPost(author, "Sunset over the Huangpu", 2, null)
        val me = signIn(account("Fan"))
        // A city feed opened directly for city id 2, the city the post was added with.
        val intent = Intent(RuntimeEnvironment.getApplication(), CityFeedsActivity::class.java).putExtra("cityId", 2).putExtra("cityName", "Shanghai")
        val city = Robolectric.buildActivity(CityFeedsActivity::class.java, intent).setup().get()
        val rv = city.findViewById<RecyclerView>(R.id.recycler)
        waitFor("post listed") { rv.adapter!!.itemCount == 1 }
        row(rv, 0).btnLikes.performClick()
        waitFor("liked on the server") { post.likes == setOf(me.id) }
        Thread.sleep(400) // the like's socket event follows the answer, and must not count the like again
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(count(1, R.string.likes), row(rv, 0).tvTotalLikes.text.toString())
        row(rv, 0).btnLikes.performClick()
        waitFor("unliked on the server") { post.likes.isEmpty() }
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(count(0, R.string.likes), row(rv, 0).tvTotalLikes.text.toString())

        // The socket must be connected before the other user acts, or the like's event would
        // arrive before anyone listens.
        waitFor("socket connected") { MyAppSession.mSocket?.connected() == true }
        // The author likes the post by a direct HTTP request. Only the socket event can bring that
        // like to this screen.
        call(author, "POST", "like/feed", "locale=en&device_id=d&device_type=android&feed_id=${post.id}")
        waitFor("the other user's like arrives") { row(rv, 0).tvTotalLikes.text.toString() == count(1, R.string.likes) }
    }

    @Test
    fun commentReplyAndLikeAComment() {
        val post = feedApi.addPost(account("Author"), "Where to eat in Xi'an?", null, null)
        val me = signIn(account("Foodie"))
        val details = Robolectric.buildActivity(FeedDetailsActivity::class.java,
            Intent().putExtra("feedId", post.id)).setup().get()
        waitFor("post loaded") { text(details.window.decorView, R.id.tvDescription) == "Where to eat in Xi'an?" }
        details.findViewById<EditText>(R.id.etComment).setText("Try the Muslim Quarter")
        details.findViewById<View>(R.id.btn_send).performClick()
        // The comment must be stored on the server and counted on the post screen.
        waitFor("comment saved and counted") { feedApi.comments.size == 1 && text(details.window.decorView, R.id.tvTotalComments) == count(1, R.string.comments) }

        details.findViewById<View>(R.id.llComments).performClick()
        val (_, comments) = next(details, FeedCommentsActivity::class.java)
        val rv = comments.findViewById<RecyclerView>(R.id.recycler)
        waitFor("comment listed") { rv.adapter!!.itemCount == 1 }
        assertEquals("Try the Muslim Quarter", text(row(rv, 0), R.id.tvCommentDesc))
        // On a comment row, tapping the likes counter is what likes the comment.
        row(rv, 0).findViewById<View>(R.id.tvTotalLikes).performClick()
        waitFor("comment liked") { feedApi.comments[0].likes == setOf(me.id) }

        row(rv, 0).findViewById<View>(R.id.tvReply).performClick()
        val (_, reply) = next(comments, CommentsReplyActivity::class.java)
        val box = reply.findViewById<EditText>(R.id.etReply)
        box.setText("Thanks!")
        // The keyboard's done action submits the reply; this screen has no send button involved.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("reply saved and listed") { feedApi.comments.size == 2 && reply.findViewById<RecyclerView>(R.id.rvReplyComment).adapter!!.itemCount == 1 }
        // The reply is stored as a second comment whose parent is the first.
        assertEquals(feedApi.comments[0].id, feedApi.comments[1].parentId)
        waitFor("reply count shown") { text(reply.window.decorView, R.id.tvReply) == count(1, R.string.reply) }
    }

    @Test
    fun shareReportLiveCountsAndDeleteOwnPost() {
        val stranger = account("Stranger")
        val other = feedApi.addPost(stranger, "Odd advert", null, null)
        val me = signIn(account("Careful"))
        val mine = feedApi.addPost(me, "My own trip", null, null)
        val home = openHome()
        val f = feeds(home)
        waitFor("both listed") { f.feedList.size == 2 }

        // The stranger's post was added first, so it sits at position 1, under the user's own
        // newer post.
        row(list(f), 1).btn_forward.performClick()
        waitFor("shared") { other.shares == 1 }
        // Sharing records the share on the server and opens the system share chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).nextStartedActivity.action)
        waitFor("share counted") { row(list(f), 1).tvTotalShares.text.toString() == count(1, R.string.shares) }
        Thread.sleep(400) // the share's socket event follows the answer: it too counts the share once
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(count(1, R.string.shares), row(list(f), 1).tvTotalShares.text.toString())

        row(list(f), 1).btnOptions.performClick()
        popupChoose(home.getString(R.string.report))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting with an empty description must show the error and keep the dialog open.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvdescription_error).visibility)
        dialog.findViewById<EditText>(R.id.et_description).setText("Spam")
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor("reported") { other.reports[me.id] == "Spam" }
        // After the report, the options button on the reported post's row is hidden.
        waitFor("options hidden") { row(list(f), 1).btnOptions.visibility == View.GONE }

        row(list(f), 0).performClick()
        // as on a phone, the post screen gets its own copy of the row's post
        val parcel = android.os.Parcel.obtain().apply { shadowOf(home).nextStartedActivity.writeToParcel(this, 0); setDataPosition(0) }
        val details = Robolectric.buildActivity(FeedDetailsActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).setup().get()
        waitFor("own post loaded") { text(details.window.decorView, R.id.tvDescription) == "My own trip" }
        // another user's like, unlike, share and comment: Home's row and the post screen follow, each once
        val form = "locale=en&device_id=d&device_type=android&feed_id=${mine.id}"
        // Each entry pairs an API path with the counter it changes and the expected count
        // afterwards. A like then an unlike brings likes back to 0.
        for ((path, label, n) in listOf(Triple("like/feed", R.string.likes, 1), Triple("unlike/feed", R.string.likes, 0),
                Triple("share/feed", R.string.shares, 1), Triple("submit/feed/comment", R.string.comments, 1))) {
            // The unlike is sent as DELETE. The description field matters only to the comment, and
            // is ignored by the other calls.
            call(stranger, if (path == "unlike/feed") "DELETE" else "POST", path, "$form&description=Nice")
            // Maps the counter's string to the view that shows it on both screens.
            val id = mapOf(R.string.likes to R.id.tvTotalLikes, R.string.shares to R.id.tvTotalShares, R.string.comments to R.id.tvTotalComments)[label]!!
            // Home's row and the separate post screen, which holds its own copy of the post, must
            // each show the same count.
            waitFor("$path live") { text(row(list(f), 0), id) == count(n, label) && text(details.window.decorView, id) == count(n, label) }
        }
        // The comment sent by the stranger must also appear in the post screen's comment list.
        assertEquals(listOf("Nice"), details.commentList.map { it.description })
        details.findViewById<View>(R.id.btnOptions).performClick()
        popupChoose(details.getString(R.string.delete))
        // Deleting removes the post from the server and closes the post screen.
        waitFor("deleted") { feedApi.post(mine.id) == null && details.isFinishing }
        // Home's list must drop the deleted post both in its data and in its adapter.
        waitFor("gone from Home's list") { descriptions(f) == listOf("Odd advert") && list(f).adapter!!.itemCount == 1 }
        assertEquals("Odd advert", row(list(f), 0).tvDescription.text.toString())
    }

    @Test
    fun filterByCategoryCityPeopleAndHashtagThenClear() {
        val a = account("Alice")
        val b = account("Bob")
        // Alice's post is in city 5 with category 1, and Bob's is in city 3 with category 2. Each
        // filter below therefore matches exactly one of them.
        feedApi.addPost(a, "Tea tasting", 5, listOf(1))
        feedApi.addPost(b, "Beach day #summer", 3, listOf(2))
        signIn(account("Filterer"))
        val home = openHome()
        waitFor("all listed") { feeds(home).feedList.size == 2 }

        feeds(home).rootView.findViewById<View>(R.id.llFilter).performClick()
        val (filterIntent, filter) = next(home, FilterActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        val tags = filter.supportFragmentManager.fragments[0].view!!.findViewById<RecyclerView>(R.id.recycler)
        waitFor("categories listed") { tags.adapter!!.itemCount > 1 }
        // The first category row selects category 1, which leaves only Alice's post.
        row(tags, 0).findViewById<View>(R.id.llMain).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        shadowOf(home).receiveResult(filterIntent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        waitFor("category filter") { feedsOrNull(home)?.let { descriptions(it) } == listOf("Tea tasting") }

        // The hashtag id the server assigned to Bob's post, read under the lock on the backend.
        val summer = synchronized(backend) { feedApi.posts[1].hashTagIds[0] }
        for ((extra, expected) in listOf(
            Intent().putExtra("cityID", arrayListOf(3)) to "Beach day #summer",
            Intent().putExtra("friendID", arrayListOf(a.id)) to "Tea tasting",
            Intent().putExtra("followerID", arrayListOf(b.id)) to "Beach day #summer",
            Intent().putStringArrayListExtra("hashTagID", arrayListOf(summer)) to "Beach day #summer")) {
            // Every filter result carries all five keys: integer lists for cityID and tagID, Long
            // lists for friendID and followerID, and a string list for hashTagID. Keys the case
            // does not set are filled with empty lists.
            for (k in listOf("cityID", "tagID")) if (!extra.hasExtra(k)) extra.putIntegerArrayListExtra(k, arrayListOf())
            for (k in listOf("friendID", "followerID")) if (!extra.hasExtra(k)) extra.putExtra(k, arrayListOf<Long>())
            if (!extra.hasExtra("hashTagID")) extra.putStringArrayListExtra("hashTagID", arrayListOf())
            // Feeds the built intent to Home as if the filter screen had returned it.
            shadowOf(home).receiveResult(filterIntent, Activity.RESULT_OK, extra)
            waitFor("filtered to $expected") { feedsOrNull(home)?.let { descriptions(it) } == listOf(expected) }
        }
        // Clearing every filter must bring both posts back.
        filter.findViewById<View>(R.id.btnClearAll).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        shadowOf(home).receiveResult(filterIntent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        waitFor("everything again") { feedsOrNull(home)?.feedList?.size == 2 }

        // the city tab: a city picked before a search hid its row stays picked
        feeds(home).rootView.findViewById<View>(R.id.llFilter).performClick()
        val (cityIntent, cityFilter) = next(home, FilterActivity::class.java)
        // The tab at index 3 is the city tab.
        cityFilter.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        val cityTab = cityFilter.supportFragmentManager.fragments.filterIsInstance<Fragment_Filter_City>().first().view!!
        val cities = cityTab.findViewById<RecyclerView>(R.id.recycler)
        waitFor("cities listed") { (cities.adapter?.itemCount ?: 0) > 3 }
        val cityNames = { (0 until cities.adapter!!.itemCount).map { text(row(cities, it), R.id.tvCategoryName) } }
        // Picks Hangzhou while the full list shows; the search below then hides its row.
        row(cities, cityNames().indexOfFirst { it.startsWith("Hangzhou") }).findViewById<View>(R.id.llMain).performClick()
        cityTab.findViewById<EditText>(R.id.etSearch).setText("Guang")
        waitFor("searched") { cities.adapter!!.itemCount == 1 }
        row(cities, 0).findViewById<View>(R.id.llMain).performClick()
        cityFilter.findViewById<View>(R.id.btnApply).performClick()
        // The earlier pick survives the search and comes first, so the result holds 5 then 3.
        // Those match Alice's and Bob's cities, so both posts return.
        assertEquals(listOf(5, 3), shadowOf(cityFilter).resultIntent.getIntegerArrayListExtra("cityID"))
        shadowOf(home).receiveResult(cityIntent, shadowOf(cityFilter).resultCode, shadowOf(cityFilter).resultIntent)
        waitFor("both cities' posts") { feedsOrNull(home)?.feedList?.size == 2 }
    }

    @Test
    fun cityFeedListsThatCitysPostsOnly() {
        val a = account("Local")
        feedApi.addPost(a, "Hot pot night", 7, null)
        feedApi.addPost(a, "Pandas!", 7, null)
        feedApi.addPost(a, "Bund lights", 2, null)
        val intent = Intent(RuntimeEnvironment.getApplication(), CityFeedsActivity::class.java).putExtra("cityId", 7).putExtra("cityName", "Chengdu")
        val city = Robolectric.buildActivity(CityFeedsActivity::class.java, intent).setup().get()
        val rv = city.findViewById<RecyclerView>(R.id.recycler)
        waitFor("city posts") { rv.adapter!!.itemCount == 2 }
        // Only city 7's two posts are shown, newest first; the post in city 2 is left out.
        assertEquals(listOf("Pandas!", "Hot pot night"), (0..1).map { row(rv, it).tvDescription.text.toString() })
        // The title joins the city name passed in the intent with the post string.
        assertEquals("Chengdu " + city.getString(R.string.post), text(city.window.decorView, R.id.tvTitle))
    }

    @Test
    fun translatePostTextAndSeeOriginal() {
        // Registers an English translation for the post's text, so the translate action has a
        // result to show.
        backend.addTranslation("你好，北京", "en", "Hello, Beijing")
        feedApi.addPost(account("Li"), "你好，北京", null, null)
        signIn(account("Visitor"))
        val f = feeds(openHome())
        waitFor("listed") { f.feedList.size == 1 }
        row(list(f), 0).tvTranslate.performClick()
        waitFor("translated") { row(list(f), 0).tvDescription.text.toString() == "Hello, Beijing" }
        // Once translated, the toggle offers to show the original text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.see_original), row(list(f), 0).tvTranslate.text.toString())
        row(list(f), 0).tvTranslate.performClick()
        waitFor("original") { row(list(f), 0).tvDescription.text.toString() == "你好，北京" }
    }

    @Test
    fun notificationsAndDeepLinksOpenTheirScreens() {
        val post = feedApi.addPost(account("Author"), "Shared from a link", null, null)
        val friend = account("Friend")
        signIn(account("Notified"))
        // Opens Home with a notification payload of a given type and value and returns the
        // activity Home starts for it.
        fun routed(type: Int, value: String) = shadowOf(openHome(Intent().putExtra("notification_data",
            "{\"notification_type\":$type,\"value\":\"$value\"}"))).nextStartedActivity
        // For type 2 the value is the feed id, passed on as the feedId extra.
        assertEquals(post.id, routed(2, post.id).getStringExtra("feedId"))
        assertEquals(ProfileActivity::class.java.name, routed(5, friend.id.toString()).component!!.className)
        assertEquals(GroupDetailActivity::class.java.name, routed(8, "4").component!!.className)
        // A city link opens Home on its city page, index 1.
        assertEquals(1, openHome(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.feedsite.example/city/1"))).findViewById<android.support.v4.view.ViewPager>(R.id.viewpager).currentItem)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.feedsite.example/feed/${post.id}?share=1"))
        // The post screen opened from a share link must load the post named in the link's path.
        val details = Robolectric.buildActivity(FeedDetailsActivity::class.java, link).setup().get()
        waitFor("post opened from its share link") { text(details.window.decorView, R.id.tvDescription) == "Shared from a link" }
    }
}
