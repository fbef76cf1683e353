/*
 * Tests private chat through the app's screens and a socket client run for another user.
 * ChatTestSupport.reset() runs before each test. account() gives a user and token without signing
 * in, while signIn() makes a user the app's own. send() posts a private message as the token's
 * owner. OtherClient connects as another user and returns the events it subscribed to, in order,
 * from next(). home() builds Home on the chat tab and waits for the socket to join and the recent
 * list to reach the expected size. The tests cover history paging, typing, image, location and
 * camera messages, presence, the unread badge and notifications across tab switches and a feed
 * filter.
 */
package app.wm.chinatravel

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.wm.chinatravel.ChatTestSupport.OtherClient
import app.wm.chinatravel.ChatTestSupport.account
import app.wm.chinatravel.ChatTestSupport.api
import app.wm.chinatravel.ChatTestSupport.backend
import app.wm.chinatravel.ChatTestSupport.find
import app.wm.chinatravel.ChatTestSupport.signIn
import app.wm.chinatravel.activities.FilterActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.RecentChatActivity
import app.wm.chinatravel.fragments.ChatFragment
import app.wm.chinatravel.fragments.FeedsFragment
import app.wm.chinatravel.fragments.RecentChatFragment
import app.wm.chinatravel.utils.MyAppSession
import com.google.android.gms.location.places.ui.PlacePicker
import com.theartofdev.edmodo.cropper.CropImage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.servers.ChatApi
import stubs.servers.UserRecord
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrivateChatTest {

    @Before
    fun setUp() = ChatTestSupport.reset()

    private val chat get() = backend.area(ChatApi::class.java)

    /**
     * Sends as the owner of token to to.id, with fixed locale and device fields.
     */
    private fun send(token: String, to: UserRecord, text: String) =
        api(token, "send/private/message", mapOf("locale" to "en", "message" to text, "receiver_id" to to.id, "device_id" to "d", "device_type" to "android"))

    /** Home on the chat tab (its bottom-bar button), its recent chats loaded. */
    private fun home(rows: Int): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.llNotification).performClick()
        val recent = find<RecentChatFragment>(home).view!!
        // A non-empty socketUserId shows the socket has joined before the list is counted.
        waitFor("joined") { MyAppSession.socketUserId.isNotEmpty() }
        waitFor("recent chats") { recent.findViewById<RecyclerView>(R.id.rvRecent).adapter!!.itemCount == rows }
        return home to recent
    }

    @Test
    fun textImageLocationTypingHistoryAndUnreadBadge() {
        val (bea, beaToken) = account("Bea")
        val (_, cidToken) = account("Cid")
        val (ann, _) = signIn("Ann")
        // Bea sends 24 messages before Home opens: "Hello Ann" plus 23 notes, all in one chat, so
        // the recent list has one row.
        send(beaToken, ann, "Hello Ann")
        for (i in 1..23) send(beaToken, ann, "Note $i")
        val other = OtherClient(bea, "newMessageForUser", "userTypingListener")
        val (home, recent) = home(1)

        // Sent after Home is open, making 25 messages in the chat.
        send(beaToken, ann, "Are you there?")
        val rvRecent = recent.findViewById<RecyclerView>(R.id.rvRecent)
        rvRecent.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val chatScreen = Robolectric.buildActivity(RecentChatActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val screen = chatScreen.get()
        val rv = screen.findViewById<RecyclerView>(R.id.rv_ChatDetails)
        // The history is newest first; laying out row 19 reaches the oldest loaded message and
        // loads the rest, 25 in all, with "Hello Ann" last at 24.
        waitFor("first page") { rv.adapter!!.itemCount >= 20 }
        CityGuideSupport.row(rv, 19) // scrolled up to the oldest shown
        waitFor("older messages") { rv.adapter!!.itemCount == 25 }
        assertEquals("Hello Ann", CityGuideSupport.row(rv, 24).findViewById<TextView>(R.id.tv_senderMsg).text.toString())

        screen.findViewById<EditText>(R.id.et_MyMessage).setText("Hi Bea")
        // Typing should send a typing event carrying the text to Bea's socket.
        assertEquals("Hi Bea", other.next("userTypingListener").getString("message"))
        screen.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("Hi Bea", other.next("newMessageForUser").getString("message"))
        waitFor("sent") { rv.adapter!!.itemCount == 26 }
        // Cid's message belongs to another chat, so the count is 26 + Bea's "Still here" = 27.
        send(cidToken, ann, "Hi from Cid") // another chat's message stays out of this one
        send(beaToken, ann, "Still here")
        waitFor("Bea's reply") { screen.chatList.any { it.message == "Still here" } }
        assertEquals(27, rv.adapter!!.itemCount)

        // Sent the way Bea's device would send it; the screen should show "Bea is typing…".
        other.socket.emit("userTyping", JSONObject().put("sender", bea.id.toString()).put("senderName", "Bea")
            .put("ref_sender_id", bea.id).put("ref_receiver_id", ann.id).put("receiver", ann.id.toString()).put("message", "typ"))
        waitFor("typing shown") { screen.findViewById<TextView>(R.id.tv_typingAction).visibility == View.VISIBLE }
        assertEquals("Bea is typing…", screen.findViewById<TextView>(R.id.tv_typingAction).text.toString())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.btnGallery).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        // 64 bytes of arbitrary content, enough to compare with the uploaded file.
        val photo = File(screen.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The pick result should start the crop activity; the crop result then sends the image,
        // which Bea receives with file_type 1.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val crop = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals(1, other.next("newMessageForUser").getInt("file_type"))
        assertTrue(backend.files().any { it.bytes.contentEquals(photo.readBytes()) })

        screen.findViewById<View>(R.id.btnLocation).performClick()
        val place = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PlacePicker.ACTION, place.intent.action)
        shadowOf(screen).receiveResult(place.intent, Activity.RESULT_OK, Intent().putExtra("name", "Canton Tower")
            .putExtra("address", "Guangzhou").putExtra("latitude", 23.1).putExtra("longitude", 113.3))
        val location = other.next("newMessageForUser")
        // The name and address are joined with <br> in the message and shown on two lines; 27 +
        // image + location = 29, with the location at row 0.
        assertEquals("Canton Tower<br>Guangzhou", location.getString("message"))
        assertEquals(23.1, location.getDouble("latitude"), 0.0)
        assertEquals(4, location.getInt("file_type")) // Bea's row shows a location
        waitFor("all shown") { rv.adapter!!.itemCount == 29 }
        assertEquals("Canton Tower\nGuangzhou", CityGuideSupport.row(rv, 0).findViewById<TextView>(R.id.tvMyAddress).text.toString())

        // the camera's photo is still cropped when the screen was rebuilt (a rotation) meanwhile;
        // Pictures lies in external storage, as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        screen.findViewById<View>(R.id.btnCamera).performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        // Recreates the activity before the camera result arrives. The rebuilt one must still crop
        // the file from EXTRA_OUTPUT, so the crop source has to equal that URI.
        val rebuilt = chatScreen.recreate().get()
        shadowOf(rebuilt).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT),
            shadowOf(rebuilt).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(CropImage.CROP_IMAGE_EXTRA_SOURCE))
        // Disconnects Bea's socket.
        other.close()
    }

    @Test
    fun recentChatsAndOnlineFriendsFollowLogInAndOut() {
        val (bea, beaToken) = account("Bea")
        val (cid, _) = account("Cid")
        val (ann, _) = signIn("Ann")
        // Stores both as friends so they can appear in the online strip.
        app.wm.chinatravel.utils.MyAppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveFriendIds(arrayListOf(bea.id, cid.id))
        send(beaToken, ann, "Hello Ann")
        val (_, recent) = home(1)
        val rvRecent = recent.findViewById<RecyclerView>(R.id.rvRecent)
        val online = recent.findViewById<RecyclerView>(R.id.rvOnlineFriends)
        assertEquals("Hello Ann", rvRecent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvLastMsg).text.toString())

        // Bea connecting should light the online dot on her recent-chat row.
        val beaOnline = OtherClient(bea)
        waitFor("Bea online") { rvRecent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivOnline).visibility == View.VISIBLE }
        val cidOnline = OtherClient(cid)
        // Cid joining makes two entries in the strip; closing each client should remove it again.
        waitFor("Cid in the online strip") { online.adapter!!.itemCount == 2 }
        cidOnline.close()
        waitFor("Cid gone") { online.adapter!!.itemCount == 1 }
        beaOnline.close()
        waitFor("Bea offline") { rvRecent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivOnline).visibility == View.GONE }
    }

    @Test
    fun messagesOnTheFeedsTabAfterTabSwitchesAndAFeedFilterAreNotifiedAndStoredOnce() {
        val (bea, beaToken) = account("Bea")
        val (ann, _) = signIn("Ann")
        // Creates a group with Ann in it, used near the end for a group message.
        val group = api(beaToken, "user/group/create", mapOf("locale" to "en", "group_name" to "Trip", "cover_image" to "", "participants[0][user_id]" to ann.id))
        // Home opens on the Feeds tab, so the chat fragments exist but are not on screen.
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup().get() // on the Feeds tab
        val recent = find<RecentChatFragment>(screen).view!!
        waitFor("joined, no chats yet") { MyAppSession.socketUserId.isNotEmpty() && recent.findViewById<View>(R.id.llNoChat).visibility == View.VISIBLE }
        send(beaToken, ann, "Ping")
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A message that arrives while Feeds is shown should post a system notification and be
        // stored on the server.
        waitFor("notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        val n = shadowOf(shadowOf(manager).allNotifications[0])
        assertEquals("Bea sent you a new message", n.contentTitle.toString())
        assertEquals("Ping", n.contentText.toString())
        assertTrue(chat.privates.any { it.senderId == bea.id && it.message == "Ping" })
        val badge = screen.findViewById<TextView>(R.id.tv_popup)
        assertEquals("1", badge.text.toString())

        // Switches between chat and Feeds five times, running the main looper after each tap.
        for (tab in listOf(R.id.llNotification, R.id.llFeeds, R.id.llNotification, R.id.llFeeds, R.id.llNotification)) {
            screen.findViewById<View>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(beaToken, ann, "Ping again")
        waitFor("second message") { badge.text.toString() != "1" }
        // Gives any duplicate delivery time to arrive before checking that the badge went only
        // from 1 to 2.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2", badge.text.toString()) // stored once

        // Selects the tab at index 2 of ChatFragment, which should show the new row on the Recent
        // page.
        find<ChatFragment>(screen).view!!.findViewById<TabLayout>(R.id.tab_layout1).getTabAt(2)!!.select()
        waitFor("the new row on the Recent page") { recent.findViewById<RecyclerView>(R.id.rvRecent).adapter!!.itemCount == 1 }
        assertEquals(View.VISIBLE, recent.findViewById<View>(R.id.llChat).visibility)
        assertEquals(View.GONE, recent.findViewById<View>(R.id.llNoChat).visibility)

        // a feed filter rebuilds Home's pages: the ones it replaced stop listening
        screen.findViewById<View>(R.id.llFeeds).performClick()
        // Opens the feed filter, picks the first category, applies it and passes FilterActivity's
        // result back to Home.
        find<FeedsFragment>(screen).view!!.findViewById<View>(R.id.llFilter).performClick()
        val toFilter = shadowOf(screen).nextStartedActivity
        val filter = Robolectric.buildActivity(FilterActivity::class.java, toFilter).setup().get()
        val tags = filter.supportFragmentManager.fragments[0].view!!.findViewById<RecyclerView>(R.id.recycler)
        waitFor("categories") { tags.findViewHolderForAdapterPosition(0) != null }
        tags.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.llMain).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        shadowOf(screen).receiveResult(toFilter, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        // One tag in "tagList" shows Home has rebuilt the feed page with the filter.
        waitFor("the filtered feed") { find<FeedsFragment>(screen).arguments!!.getIntegerArrayList("tagList")!!.size == 1 }
        send(beaToken, ann, "Ping after the filter")
        waitFor("third message") { badge.text.toString() != "2" }
        // After the filter, a private message (3) and then a group message (4) should each raise
        // the badge by exactly one.
        api(beaToken, "send/message/in/group", mapOf("locale" to "en", "group_id" to group.getJSONObject("data").getLong("id"), "message" to "All here?", "file_type" to 0))
        waitFor("group message") { badge.text.toString() != "3" }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("4", badge.text.toString())
        // The group message should also produce a notification with its text.
        assertTrue(shadowOf(manager).allNotifications.any { shadowOf(it).contentText == "All here?" })
    }
}
