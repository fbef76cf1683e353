/*
 * Tests profiles, friends, follows, notifications, phone contacts and global search against the
 * stub servers. Every test starts from freshDevice(). The tests treat the user made by the latest
 * signInNewUser call as the signed-in one, and signInAs swaps that identity in the stored
 * preferences. actAs posts straight to the backend as another user, without the app. Activities
 * are built with Robolectric, and intents they start are read from their shadows and passed to new
 * builds. rows() forces a layout so view holders exist, and the tests also use it to make lists
 * load their next page.
 */
package app.wm.chinatravel

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.wm.chinatravel.activities.AddFriendsActivity
import app.wm.chinatravel.activities.EditBasicInfoActivity
import app.wm.chinatravel.activities.FriendsActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.LoginActivity
import app.wm.chinatravel.activities.NotificationActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.activities.SearchActivity
import app.wm.chinatravel.activities.ViewAllDataActivity
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImage
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.servers.FeedApi
import stubs.servers.PeopleApi
import stubs.servers.PlacesApi
import stubs.servers.StubServers
import stubs.servers.UserRecord
import java.io.File

/** People: profiles, friends, follows, notifications, phone contacts and the global search. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {

    /**
     * These are getters, so each access goes through StubServers.startOnce(); people gives the
     * PeopleApi area used for server-side assertions.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val backend get() = StubServers.startOnce().backend()
    private val people get() = backend.area(PeopleApi::class.java)

    @Before
    fun fresh() {
        freshDevice()
    }

    /** What another user does on their own device: a form POST with their token. */
    private fun actAs(user: UserRecord, path: String, vararg fields: Pair<String, String>) {
        // Each pair becomes one form field. The URL is the backend's api_base_url_v2 setting plus
        // path, and the bearer token is issued for user, so the server treats the request as
        // theirs.
        val form = FormBody.Builder()
        fields.forEach { form.add(it.first, it.second) }
        val request = Request.Builder().url(backend.setting("api_base_url_v2") + path)
            .header("Authorization", "Bearer " + backend.issueToken(user)).post(form.build()).build()
        // A non-200 reply fails the test with the path as the message; use closes the response.
        OkHttpClient().newCall(request).execute().use { assertEquals(path, 200, it.code()) }
    }

    /**
     * setup() takes the activity through create, start and resume. The test passes 0 to open the
     * signed-in user's own profile.
     */
    private fun profileOf(userId: Long): ProfileActivity {
        val intent = Intent(app, ProfileActivity::class.java).putExtra("userId", userId)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * RecyclerView binds no holders until it is measured and laid out. The 1000×5000 bounds leave
     * room for many rows, and mapNotNull drops positions that still have no holder.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun name(row: View) = row.findViewById<TextView>(R.id.tvFriendName).text.toString()

    @Test
    fun ownProfilePhotoAccountTypeAndLikes() {
        // Twelve tag ids on the server record give twelve likes, more than the first page of at
        // least 10.
        val me = signInNewUser("Own Profile")
        (1..12).forEach { me.tagIds.add(it) }
        // Granted before the camera tap, so the app gets no permission prompt in between.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val profile = profileOf(0)
        assertEquals("Own Profile", profile.findViewById<TextView>(R.id.tvName).text.toString())
        assertTrue(profile.findViewById<RadioButton>(R.id.rbBoth).isChecked)
        val likes = profile.findViewById<RecyclerView>(R.id.rv_hobbies)
        waitFor("first page of likes") { likes.adapter!!.itemCount >= 10 }
        // Laying the list out lets it fetch the next page, which brings the count from the first
        // page to 12.
        rows(likes)
        waitFor("next page of likes") { likes.adapter!!.itemCount == 12 }

        profile.findViewById<RadioButton>(R.id.rbBusiness).performClick()
        // The business radio should save account type 2 on the server record.
        waitFor("account type saved") { me.accountType == 2 }

        profile.findViewById<View>(R.id.ivCamera).performClick()
        // Picks the item at position 1 of the dialog's list, which should start an activity for a
        // result.
        ShadowDialog.getLatestDialog().let { (it as android.support.v7.app.AlertDialog).listView.performItemClick(null, 1, 1) }
        val pick = shadowOf(profile).nextStartedActivityForResult
        val photo = File(app.cacheDir, "me.png")
        // A real PNG from the resources is copied so the picked file is a valid image.
        File("src/main/res/drawable/profile.png").copyTo(photo, true)
        // Returning the pick should make the app start the crop activity; its result then returns
        // the same file, and the upload fills profileImage.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = shadowOf(profile).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("photo uploaded and saved") { me.profileImage.isNotEmpty() }
        // Some stored file's key should end with the saved image name.
        assertTrue(backend.files().any { it.key.endsWith(me.profileImage) })

        profile.findViewById<View>(R.id.tv_edit_basic_info).performClick()
        assertEquals(EditBasicInfoActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
    }

    @Test
    fun followAndFriendAnotherUser() {
        // other is made first, so me, made second, is the signed-in user.
        val other = signInNewUser("Other Person")
        val me = signInNewUser("Profile Visitor")
        var profile = profileOf(other.id)
        // Both buttons appear once the profile has loaded.
        waitFor("profile loaded") { shown(profile, R.id.llAddFriend) && shown(profile, R.id.llFollow) }

        profile.findViewById<View>(R.id.llFollow).performClick()
        waitFor("followed") { shown(profile, R.id.llUnfollow) }
        assertEquals("1 Followers", profile.findViewById<TextView>(R.id.tvFollowers).text.toString())
        profile.findViewById<View>(R.id.llUnfollow).performClick()
        waitFor("unfollowed") { shown(profile, R.id.llFollow) }
        assertEquals("0 Followers", profile.findViewById<TextView>(R.id.tvFollowers).text.toString())

        profile.findViewById<View>(R.id.llAddFriend).performClick()
        waitFor("request sent") { shown(profile, R.id.llRequested) && !shown(profile, R.id.llAddFriend) }

        // Switches to other, whose view of me's profile should offer Accept and Reject for the
        // pending request.
        signInAs(other)
        val theirs = profileOf(me.id)
        waitFor("request to answer") { shown(theirs, R.id.llAcceptReject) }
        theirs.findViewById<View>(R.id.llAccept).performClick()
        waitFor("accepted") { shown(theirs, R.id.llUnfriend) }
        // Checked on the server, not only in the view.
        assertEquals(setOf(me.id), people.friendIds(other.id))

        signInAs(me)
        profile = profileOf(other.id)
        waitFor("friends") { shown(profile, R.id.llUnfriend) }
        profile.findViewById<View>(R.id.llUnfriend).performClick()
        waitFor("unfriended") { shown(profile, R.id.llAddFriend) }
        assertTrue(people.friendIds(me.id).isEmpty())
    }

    @Test
    fun guestTappingEditBasicInfoIsSentToSignIn() {
        val other = signInNewUser("Seen By Guest")
        // Saving null removes the signed-in user, so the profile is viewed as a guest.
        MyAppPreferences.getInstance(app).saveUserDetails(null)
        val profile = profileOf(other.id)
        profile.findViewById<View>(R.id.tv_edit_basic_info).performClick()
        // Builds the edit screen from the intent the profile started; its update button should
        // send the guest to LoginActivity.
        val basic = Robolectric.buildActivity(EditBasicInfoActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        basic.findViewById<View>(R.id.btn_update_profile).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(basic).nextStartedActivity.component!!.className)
    }

    /**
     * Reuses the stored details object and replaces only id, name and token, so someone must
     * already be signed in (!! throws otherwise) and the other fields stay as they were.
     */
    private fun signInAs(account: UserRecord) {
        val user = MyAppPreferences.getInstance(app).userDetails!!
        user.id = account.id
        user.name = account.name
        user.token = backend.issueToken(account)
        MyAppPreferences.getInstance(app).saveUserDetails(user)
    }

    @Test
    fun friendsListPagesAndSearch() {
        // "%02d" gives "Pal 01" to "Pal 12", so the search "Pal 1" below matches only Pal 10, 11
        // and 12; "Pal 01" contains "Pal 0", not "Pal 1".
        val pals = (1..12).map { signInNewUser("Pal %02d".format(it)) }
        val me = signInNewUser("Friendly")
        // The friendships are made on the server, without the UI.
        pals.forEach { people.befriend(me.id, it.id) }

        // The activity is started with the "type" extra set to 1.
        val friends = Robolectric.buildActivity(FriendsActivity::class.java, Intent(app, FriendsActivity::class.java).putExtra("type", 1)).setup().get()
        val list = friends.findViewById<RecyclerView>(R.id.recycler)
        // Twelve friends are expected across both pages.
        waitFor("both pages") { list.adapter!!.itemCount == 12 }
        friends.findViewById<EditText>(R.id.etSearch).setText("Pal 1")
        waitFor("search") { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Pal 10", "Pal 11", "Pal 12"), rows(list).map { name(it) })
    }

    @Test
    fun notificationsFriendRequestsAndFollowers() {
        val follower = signInNewUser("Fan")
        val asker = signInNewUser("Asker")
        val other = signInNewUser("Other Asker")
        // me is made last and is signed in, so all five actions below notify me.
        val me = signInNewUser("Noticed")
        val post = backend.area(FeedApi::class.java).addPost(me, "My trip", null, null)
        // In order: a follow, a like, a comment and two friend requests. Newest first, the list
        // reads Other Asker (0), Asker (1), comment (2), like (3), follow (4).
        actAs(follower, "follow/user", "user_id" to me.id.toString())
        actAs(follower, "like/feed", "feed_id" to post.id)
        actAs(follower, "submit/feed/comment", "feed_id" to post.id, "description" to "Lovely")
        actAs(asker, "send/friend/request", "user_id" to me.id.toString())
        actAs(other, "send/friend/request", "user_id" to me.id.toString())

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        moreTab(home).findViewById<View>(R.id.rl_notifications).performClick()
        val screen = Robolectric.buildActivity(NotificationActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val pager = screen.findViewById<ViewPager>(R.id.vpNotification)
        // Assumes the fragment manager lists the pager's pages in order, with index 0 for all
        // notifications, 1 for requests and 2 for followers.
        fun list(page: Int) = screen.supportFragmentManager.fragments[page].view!!.findViewById<RecyclerView>(R.id.recycler)
        waitFor("all notifications") { list(0).adapter!!.itemCount == 5 }
        assertEquals("Other Asker sent you a friend request.", rows(list(0))[0].findViewById<TextView>(R.id.tvFriendName).text.toString())
        for ((i, text) in listOf(2 to "Fan commented on your post.", 3 to "Fan liked your post.")) {
            assertEquals(text, rows(list(0))[i].findViewById<TextView>(R.id.tvFriendName).text.toString())
            rows(list(0))[i].performClick()
            // Tapping a like or comment notification should open the post with its id in "feedId".
            assertEquals(post.id, shadowOf(screen).nextStartedActivity.getStringExtra("feedId"))
        }
        // The tab title carries the count of open requests.
        waitFor("requests tab title") { screen.findViewById<TabLayout>(R.id.tbNotification).getTabAt(1)!!.text == "Friend requests (2)" }

        pager.currentItem = 1
        waitFor("requests") { list(1).adapter!!.itemCount == 2 }
        // Accepts Asker, then rejects the one left (Other Asker), so the server keeps only Asker
        // as a friend.
        rows(list(1)).first { name(it) == "Asker" }.findViewById<View>(R.id.ivAccept).performClick()
        waitFor("accepted") { list(1).adapter!!.itemCount == 1 }
        rows(list(1))[0].findViewById<View>(R.id.ivReject).performClick()
        waitFor("rejected") { list(1).adapter!!.itemCount == 0 }
        assertEquals(setOf(asker.id), people.friendIds(me.id))

        pager.currentItem = 2
        waitFor("followers") { list(2).adapter!!.itemCount == 1 }
        assertEquals("Fan", name(rows(list(2))[0]))

        pager.currentItem = 0
        // The last row is the oldest entry, the follow, which should open the follower's profile.
        rows(list(0)).last().performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, opened.component!!.className)
        assertEquals(follower.id, opened.getLongExtra("userId", 0))
    }

    /** The device's phone book, as ContactsContract.Data rows. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores uri, selection and sort. Each entry becomes one row: an id counting from 1, the
         * phone item MIME type, the name, the number, then three nulls. MatrixCursor.addRow
         * requires the array length to match the projection's column count, so this works only for
         * a seven-column projection, and the values land by position.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val c = MatrixCursor(projection)
            entries.forEachIndexed { i, (name, number) ->
                c.addRow(arrayOf<Any?>(i + 1L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, name, number, null, null, null))
            }
            return c
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Read on each query, so tests can change the phone book between queries.
             */
            var entries = listOf<Pair<String, String>>()
        }
    }

    @Test
    fun phoneContactsFindFriendsAndInviteOthers() {
        val registered = signInNewUser("Registered Pal")
        val owner = signInNewUser("Contact Owner")
        // One number is the registered user's mobile with a leading 0; the other matches no user.
        PhoneBook.entries = listOf("Pal On App" to "0" + registered.mobile, "Not On App" to "0599000111")
        // Registered under ContactsContract.AUTHORITY, so the app's contacts queries reach
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)

        val screen = Robolectric.buildActivity(AddFriendsActivity::class.java).setup().get()
        // The screen asks for READ_CONTACTS on start; the test grants it and then delivers the
        // result itself.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        waitFor("synced contacts") { list.adapter!!.itemCount == 2 }
        fun row(name: String) = rows(list).first { name(it) == name }
        row("Not On App").findViewById<View>(R.id.tvViewProfile).performClick()
        // Inviting someone who is not on the app should change the row's button text to the
        // invited string.
        waitFor("invited") { row("Not On App").findViewById<TextView>(R.id.tvViewProfile).text.toString() == app.getString(R.string.invited) }

        // Waits for the session socket to connect before tapping the registered contact.
        waitFor("socket joined") { MyAppSession.mSocket?.connected() == true }
        row("Pal On App").findViewById<View>(R.id.tvViewProfile).performClick()
        waitFor("request sent") { row("Pal On App").findViewById<TextView>(R.id.tvViewProfile).text.toString() == app.getString(R.string.sent) }
        // Confirms on the server: the owner now sees Requested on that user's profile.
        profileOf(registered.id).let { waitFor("request on the server") { shown(it, R.id.llRequested) } }

        // Makes a new server user whose mobile is built from backend.nextId("test-mobiles"), then
        // adds that number to the phone book.
        val newcomer = backend.newUser(966, (500000000 + backend.nextId("test-mobiles")).toString(), "secret1").apply { name = "Newcomer" }
        PhoneBook.entries = PhoneBook.entries + ("New Pal" to "0" + newcomer.mobile)
        Robolectric.buildActivity(HomeActivity::class.java).setup() // Home syncs the phone book it may read
        // The "%" pattern matches every stored contact, so three rows means the new entry was
        // synced.
        waitFor("synced at Home's start") { AppDatabase.getInstance(app).userContactsDao().loadAllContacts(owner.id, "%").size == 3 }
        val again = Robolectric.buildActivity(AddFriendsActivity::class.java).setup().get()
        // The permission is already granted, so the second screen should not ask again.
        assertEquals(null, shadowOf(again).lastRequestedPermission)
        waitFor("the new contact listed") { again.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount == 3 }
    }

    @Test
    fun globalSearchWithChipsViewAllAndEmptyState() {
        (1..11).forEach { signInNewUser("Seeker Match $it") }
        val mosques = backend.area(PlacesApi::class.java).mosques
        (1..11).forEach { mosques.add(JsonParser.parseString("""{"id":${mosques.nextId()},"city_id":999,"category_id":5,"tag_ids":[],"name":"Seeker Match Mosque $it","address":"1 Lane","gallery":[]}""").asJsonObject) }
        signInNewUser("Searcher")
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val results = search.findViewById<RecyclerView>(R.id.rvSearchResult)
        search.findViewById<EditText>(R.id.etSearch).setText("Seeker Match")
        // One people section and one mosque section; the category strip should also have two
        // chips.
        waitFor("people and mosque sections") { results.adapter?.itemCount == 2 }
        assertEquals(2, search.findViewById<RecyclerView>(R.id.rvSearchCategory).adapter!!.itemCount)
        for ((i, title) in listOf(R.string.peoples, R.string.mosques).withIndex()) {
            val section = rows(results)[i]
            assertEquals(app.getString(title), section.findViewById<TextView>(R.id.tvCategoryName).text.toString())
            // Each section's preview is capped at 10 of its 11 matches.
            assertEquals(10, section.findViewById<RecyclerView>(R.id.rvSearchData).adapter!!.itemCount)
            section.findViewById<View>(R.id.tvViewAll).performClick()
            val viewAll = Robolectric.buildActivity(ViewAllDataActivity::class.java, shadowOf(search).nextStartedActivity).setup().get()
            val all = viewAll.findViewById<RecyclerView>(R.id.recycler)
            waitFor("first page") { all.adapter?.itemCount == 10 }
            // Laying out the full list makes it load the page holding the eleventh match.
            rows(all)
            waitFor("all pages") { all.adapter!!.itemCount == 11 }
        }

        // A query with no matches should show the empty-state view.
        search.findViewById<EditText>(R.id.etSearch).setText("nobody by this name")
        waitFor("empty state") { search.findViewById<View>(R.id.llNoDataFound).visibility == View.VISIBLE }
    }
}
