/*
 * Tests group chat end to end under Robolectric: creating a group, messaging in it, marking it
 * favorite, managing participants and leaving it. Accounts, groups and phone contacts are seeded
 * straight into the backend, the local database or through the API. The screens are then driven,
 * and Robolectric's recorded started-activity intents and results are chained by hand from screen
 * to screen. Assertions compare what the UI shows with the backend's group records, read under a
 * lock on the backend. Where other members must notice a change, they compare it with events
 * received by an OtherClient listening as another user.
 */
package app.wm.chinatravel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.wm.chinatravel.ChatTestSupport.OtherClient
import app.wm.chinatravel.ChatTestSupport.account
import app.wm.chinatravel.ChatTestSupport.api
import app.wm.chinatravel.ChatTestSupport.backend
import app.wm.chinatravel.ChatTestSupport.find
import app.wm.chinatravel.ChatTestSupport.signIn
import app.wm.chinatravel.activities.AddParticipantsActivity
import app.wm.chinatravel.activities.CreateGroupActivity
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.GroupDetailActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.entities.UserContacts
import app.wm.chinatravel.fragments.AddParticipantsContactsFragment
import app.wm.chinatravel.fragments.ChatFragment
import app.wm.chinatravel.fragments.GroupChatFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.servers.ChatApi
import stubs.servers.UserRecord
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GroupChatTest {

    @Before
    fun setUp() {
        // Each test starts from a reset chat backend and session. Camera, contacts and storage
        // permissions are granted up front, so no permission prompt interrupts the photo and
        // contact flows.
        ChatTestSupport.reset()
        // The permissions are granted on the shadow application, so every activity built later in
        // the test sees them as already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Re-read on every use, so each access reaches the chat area of the backend as it stands at
     * that moment.
     */
    private val chat get() = backend.area(ChatApi::class.java)

    /** A phone contact of the signed-in user, as the phone-book sync stores it. */
    private fun contact(owner: UserRecord, id: Long, name: String, registered: Long) {
        // Writes the contact row straight into the app's Room database, so the add-participants
        // screen finds it without any phone-book access.
        val c = UserContacts()
        c.id = id
        c.userId = owner.id
        c.type = 1
        c.name = name
        // The mobile number is derived from the id, which keeps the numbers distinct; id 501 gives
        // "1390000501".
        c.mobile = "1390000$id"
        c.registeredUserId = registered
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).userContactsDao().insertContact(c)
    }

    /**
     * Creates a group as the token's owner and returns its server id. Members become indexed form
     * fields: two members give participants[0][user_id] and participants[1][user_id]. The later
     * counts show the creator also joins, as the only admin.
     */
    private fun group(token: String, name: String, vararg members: UserRecord): Long =
        api(token, "user/group/create", mapOf("locale" to "en", "group_name" to name, "cover_image" to "") +
                members.mapIndexed { i, m -> "participants[$i][user_id]" to m.id }).getJSONObject("data").getLong("id")

    /** Picks a photo from the gallery dialog's second row and crops it. */
    private fun pickPhoto(screen: Activity): File {
        // The image-source choice appears as an AlertDialog, and its list row at index 1 is the
        // gallery option this helper relies on.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        // A 48-byte file whose bytes run 0, 3, 6 up to 141. Its contents let the upload be matched
        // byte for byte on the server.
        val photo = File(screen.cacheDir, "group.jpg").apply { writeBytes(ByteArray(48) { (it * 3).toByte() }) }
        // The first result answers the gallery pick with the file's URI.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The second result answers the activity started after the pick, the crop step, with the
        // same file. Both results are needed before the image counts as chosen.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        return photo
    }

    /** Clicks an item of the popup menu shown last. */
    private fun popupItem(id: Int) {
        // Idling the main looper lets the popup show before its window is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Searches the popup's view tree depth first and returns the first ListView found, because
        // the list may be nested inside wrapper layouts.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val lv = list(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
        // Matches the menu entry by item id rather than by position, since the entries offered
        // vary with the user's role and the group's state.
        lv.performItemClick(null, (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as MenuItem).itemId == id }, 0)
    }

    /**
     * Reads only rows attached as RecyclerView children, not every adapter item. Callers lay rows
     * out, or use a tall screen, before relying on it.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvFriendName).text.toString() }

    /** Participants and admins: as a details screen keeps them, and as the server has them. */
    private fun counts(details: GroupDetailActivity) = Pair(details.model!!.totalParticipants, details.model!!.totalAdmins)
    /**
     * Counts members whose left flag is 0, and among them those with admin 1. A group of Ann as
     * admin plus Bea and Cid, after Bea leaves, gives (2, 1). The lock on the backend keeps the
     * member list from changing mid-count.
     */
    private fun serverCounts(id: Long) = synchronized(backend) { chat.groups[id]!!.members.filter { it.left == 0 }.let { Pair(it.size, it.count { m -> m.admin == 1 }) } }

    private fun homeGroups(): Pair<HomeActivity, RecyclerView> {
        // Opens Home, switches to the chat tab and selects its second tab, which hosts the group
        // list.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.llNotification).performClick()
        find<ChatFragment>(home).view!!.findViewById<TabLayout>(R.id.tab_layout1).getTabAt(1)!!.select()
        // Waits until the socket session has a user id, so live group events sent later are not
        // missed.
        waitFor("joined") { app.wm.chinatravel.utils.MyAppSession.socketUserId.isNotEmpty() }
        return home to find<GroupChatFragment>(home).view!!.findViewById(R.id.recycler)
    }

    @Test
    fun createGroupWithNamePhotoAndContacts() {
        val (bea, beaToken) = account("Bea")
        val (ann, _) = signIn("Ann")
        // Bea is a registered contact and Dan's contact has no registered user id. Both must still
        // be listed, as the wait for two items shows.
        contact(ann, 501, "Bea", bea.id)
        contact(ann, 502, "Dan", 0)
        val other = OtherClient(bea, "newGroupCreated")
        val (home, groups) = homeGroups()
        find<GroupChatFragment>(home).view!!.findViewById<View>(R.id.llCreateGroup).performClick()
        // The intent is kept because the result of the whole add-then-create chain must be handed
        // back to Home against it by hand.
        val toAdd = shadowOf(home).nextStartedActivityForResult
        val add = Robolectric.buildActivity(AddParticipantsActivity::class.java, toAdd.intent).setup().get()
        val contacts = find<AddParticipantsContactsFragment>(add).view!!.findViewById<RecyclerView>(R.id.recycler)
        // Both the adapter count and the attached children must reach two before rows can be
        // clicked.
        waitFor("contacts") { contacts.adapter!!.itemCount == 2 && contacts.childCount == 2 }
        contacts.getChildAt(0).performClick()
        contacts.getChildAt(1).performClick()
        add.findViewById<View>(R.id.tvContinue).performClick()

        val toCreate = shadowOf(add).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreateGroupActivity::class.java, toCreate.intent).setup().get()
        create.findViewById<EditText>(R.id.etGroupName).setText("Trip")
        create.findViewById<View>(R.id.ivGroupImage).performClick()
        val photo = pickPhoto(create)
        create.findViewById<View>(R.id.btnCreate).performClick()
        waitFor("created") { create.isFinishing }
        // Robolectric does not deliver results between separately built activities. The create
        // screen's result is passed to the add screen, which must then finish itself.
        shadowOf(add).receiveResult(toCreate.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        assertTrue(add.isFinishing)
        // The add screen's result then reaches Home, whose group list should now show the new
        // group.
        shadowOf(home).receiveResult(toAdd.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        waitFor("in Ann's list") { groups.adapter!!.itemCount == 1 }

        assertEquals("Trip", other.next("newGroupCreated").getString("group_name"))
        val beaList = api(beaToken, "user/group/listing", mapOf("locale" to "en", "page" to 1), "GET").getJSONObject("data").getJSONArray("data")
        // Three participants: Ann as creator, plus the two picked contacts.
        assertEquals(3, beaList.getJSONObject(0).getInt("total_participants"))
        val cover = beaList.getJSONObject(0).getString("cover_image")
        // The cover name the server returns must end a stored file key whose bytes equal the
        // picked photo's bytes.
        assertTrue(backend.files().any { it.key.endsWith(cover) && it.bytes.contentEquals(photo.readBytes()) })
        other.close()
    }

    @Test
    fun groupRoomSendReceiveAndFavorite() {
        val (bea, beaToken) = account("Bea")
        val (ann, annToken) = signIn("Ann")
        val id = group(annToken, "Trip", bea)
        // Sends a text message (file_type 0) into this group through the API as the given token's
        // owner.
        val send = { token: String, text: String -> api(token, "send/message/in/group", mapOf("locale" to "en", "group_id" to id, "message" to text, "file_type" to 0)) }
        send(beaToken, "Bea here")
        val other = OtherClient(bea, "newGroupMessage")
        val (home, groups) = homeGroups()
        // Both the item and its attached row are needed, because the row's last-message text is
        // read next.
        waitFor("groups") { groups.adapter!!.itemCount == 1 && groups.childCount == 1 }
        assertEquals("Bea here", groups.getChildAt(0).findViewById<TextView>(R.id.tvLastMsg).text.toString())
        groups.getChildAt(0).performClick()
        // Tapping the group starts the room activity for a result; that intent is used to build
        // it.
        val room = Robolectric.buildActivity(GroupChatActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
        val rv = room.findViewById<RecyclerView>(R.id.rv_ChatDetails)
        waitFor("history") { rv.adapter!!.itemCount == 1 }

        room.findViewById<EditText>(R.id.et_MyMessage).setText("Hi all")
        room.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("Hi all", other.next("newGroupMessage").getString("message"))
        // chatList is the room's own message list. The message must appear there once the server
        // has answered.
        waitFor("sent") { room.chatList.any { it.message == "Hi all" } }
        waitFor("own message last in Home's group list") { groups.getChildAt(0).findViewById<TextView>(R.id.tvLastMsg).text.toString() == "Hi all" }
        // The existing comment marks tv_popup staying hidden as the read state: a message Ann sent
        // herself must not raise a new-message badge on Home.
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_popup).visibility) // read
        send(beaToken, "See you at six")
        waitFor("live") { room.chatList.any { it.message == "See you at six" } }
        waitFor("in Home's group list") { groups.getChildAt(0).findViewById<TextView>(R.id.tvLastMsg).text.toString() == "See you at six" }

        // This is the backend's own member object, so the waits below see its fields change as the
        // server acts on Ann's requests.
        val me = chat.groups[id]!!.members.first { it.userId == ann.id }
        room.findViewById<View>(R.id.btn_Options).performClick()
        popupItem(R.id.mFavoriteGroup)
        // The server record and the room's model must both agree before the next toggle, or the
        // unfavorite option may not be offered.
        waitFor("favorite") { me.favorite == 1 && room.model!!.isFavorite == 1 }
        room.findViewById<View>(R.id.btn_Options).performClick()
        popupItem(R.id.mUnFavoriteGroup)
        waitFor("unfavorite") { me.favorite == 0 && room.model!!.isFavorite == 0 }
        // Exactly one copy of each message proves that neither the send's answer nor the socket
        // event added a duplicate.
        assertEquals(1, room.chatList.count { it.message == "Hi all" })
        assertEquals(1, room.chatList.count { it.message == "See you at six" })
        // Ann, the sole admin, may not leave Bea alone in the group
        groups.getChildAt(0).findViewById<View>(R.id.ivMenu).performClick()
        // Exiting as the sole admin with another member left is refused with a toast, and the
        // member record keeps left at 0.
        popupItem(R.id.mExitGroup)
        assertEquals(home.getString(R.string.leave_group_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, me.left)
        other.close()
    }

    @Test
    fun detailsListEveryParticipantOfALargeGroup() {
        // Eleven guests plus Ann give twelve participants, more than the first page of ten the
        // next wait expects.
        val others = (1..11).map { account("Guest $it").first }
        val (_, annToken) = signIn("Ann")
        group(annToken, "Trip", *others.toTypedArray())
        val (home, groups) = homeGroups()
        waitFor("groups") { groups.childCount == 1 }
        groups.getChildAt(0).findViewById<View>(R.id.ivGroupImage).performClick()
        val details = Robolectric.buildActivity(GroupDetailActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
        val rv = details.findViewById<RecyclerView>(R.id.recycler)
        waitFor("first page") { rv.adapter!!.itemCount >= 10 }
        // Laying out the last loaded row brings the list to its end, which is where the next page
        // must be requested.
        CityGuideSupport.row(rv, rv.adapter!!.itemCount - 1)
        waitFor("all twelve") { rv.adapter!!.itemCount == 12 }
        // Laying out row 11 attaches all twelve rows. Twelve distinct names show that no
        // participant was repeated or lost across pages.
        CityGuideSupport.row(rv, 11)
        assertEquals(12, names(rv).toSet().size)
    }

    @Test
    fun aMemberLeavesFromHomesGroupList() {
        val (ann, annToken) = account("Ann")
        val (cid, _) = account("Cid")
        val (bea, _) = signIn("Bea")
        val id = group(annToken, "Trip", bea, cid)
        val (_, groups) = homeGroups()
        waitFor("groups") { groups.childCount == 1 }
        groups.getChildAt(0).findViewById<View>(R.id.ivMenu).performClick()
        popupItem(R.id.mExitGroup)
        // Bea is the one signed in on Home. Her exit from the list's popup must set her server
        // record's left flag.
        waitFor("Bea left, Ann still the admin") { synchronized(backend) { chat.groups[id]!!.members.first { it.userId == bea.id }.left } == 1 }
        // Ann and Cid remain, and Ann is the one admin, so an ordinary member leaving does not
        // change who is admin.
        assertEquals(Pair(2, 1), serverCounts(id))
        assertEquals(ann.id, chat.groups[id]!!.members.first { it.admin == 1 }.userId)
    }

    /**
     * A 900dp-high screen attaches every participant row at once, which the childCount checks and
     * the row lookups by name rely on.
     */
    @Test
    @Config(qualifiers = "h900dp")
    fun groupDetailsChangesReachTheOtherMembers() {
        val (bea, _) = account("Bea")
        val (cid, _) = account("Cid")
        val (dan, _) = account("Dan")
        val (ann, annToken) = signIn("Ann")
        // Dan exists only as Ann's contact, so he is the single candidate offered when
        // participants are added later.
        contact(ann, 601, "Dan", dan.id)
        val id = group(annToken, "Trip", bea, cid)
        val other = OtherClient(bea, "groupNameUpdated", "groupImageUpdated", "newParticipantInGroup", "addedNewGroupAdmin",
            "groupAdminRemoved", "participantRemovedFromGroup", "groupLeaveByParticipant")
        // The details screen is opened directly with the group id, skipping Home.
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity::class.java).putExtra("groupId", id)
        val details = Robolectric.buildActivity(GroupDetailActivity::class.java, intent).setup().get()
        val rv = details.findViewById<RecyclerView>(R.id.recycler)
        // Ann, Bea and Cid are the three rows.
        waitFor("participants") { rv.childCount == 3 }
        // Finds an attached row by its displayed name. It throws if no such row is attached.
        val row = { name: String -> (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvFriendName).text == name } }
        // Opens a participant's row menu, picks an item, and returns the event Bea's client
        // receives, so each change is checked as other members see it.
        val menu = { name: String, item: Int, event: String -> row(name).findViewById<View>(R.id.ivMenu).performClick(); popupItem(item); other.next(event) }

        details.findViewById<View>(R.id.ivEditName).performClick()
        details.findViewById<EditText>(R.id.etGroupName).setText("Trip 2")
        details.findViewById<View>(R.id.tvUpdate).performClick()
        assertEquals("Trip 2", other.next("groupNameUpdated").getString("group_name"))
        details.findViewById<View>(R.id.ivEditImage).performClick()
        pickPhoto(details)
        // The image event must carry the same cover name the server now stores for the group.
        assertEquals(other.next("groupImageUpdated").getString("group_image"), chat.groups[id]!!.coverImage)

        details.findViewById<View>(R.id.llAddParticipants).performClick()
        // The add screen is started without a result here, so it is built from
        // nextStartedActivity.
        val add = Robolectric.buildActivity(AddParticipantsActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val contacts = find<AddParticipantsContactsFragment>(add).view!!.findViewById<RecyclerView>(R.id.recycler)
        waitFor("contacts") { contacts.childCount == 1 }
        contacts.getChildAt(0).performClick()
        add.findViewById<View>(R.id.tvContinue).performClick()
        assertEquals("Dan", other.next("newParticipantInGroup").getJSONArray("participants").getJSONObject(0).getString("name"))
        waitFor("Dan listed") { rv.childCount == 4 }

        menu("Bea", R.id.mMakeAdmin, "addedNewGroupAdmin")
        waitFor("admin label") { row("Bea").findViewById<View>(R.id.tvMember).visibility == View.VISIBLE }
        menu("Cid", R.id.mMakeAdmin, "addedNewGroupAdmin")
        waitFor("Cid admin") { row("Cid").findViewById<View>(R.id.tvMember).visibility == View.VISIBLE }
        menu("Cid", R.id.mDismissAdmin, "groupAdminRemoved")
        waitFor("Cid not admin") { row("Cid").findViewById<View>(R.id.tvMember).visibility == View.GONE }
        // The event's participant_id is a membership record id, not a user id. The next line maps
        // it back to Cid's user and checks that the record left.
        val removed = menu("Cid", R.id.mRemove, "participantRemovedFromGroup").getLong("participant_id")
        assertEquals(cid.id, chat.groups[id]!!.members.first { it.id == removed && it.left == 1 }.userId)
        // the ack drops the row, the event that follows it keeps the counts
        waitFor("Cid gone, counts as the server's") { rv.childCount == 3 && rv.adapter!!.itemCount == 3 && serverCounts(id) == counts(details) }
        // The signed-in user's own row reads "You" rather than Ann's name.
        assertEquals(listOf("Bea", "Dan", "You"), names(rv).sorted())

        details.findViewById<View>(R.id.tvExit).performClick()
        other.next("groupLeaveByParticipant")
        // Once Ann has left, the details screen offers deleting the group's history.
        waitFor("delete offered") { details.findViewById<View>(R.id.tvDelete).visibility == View.VISIBLE }
        details.findViewById<View>(R.id.tvDelete).performClick()
        // Deleting removes Ann's membership record entirely, not just its left flag, and closes
        // the screen.
        waitFor("history deleted") { details.isFinishing && chat.groups[id]!!.members.none { it.userId == ann.id } }
        other.close()
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun aParticipantRemovedByTheAdminLeavesAnOpenDetailsScreen() {
        val (ann, annToken) = account("Ann")
        val (cid, _) = account("Cid")
        val (dan, _) = account("Dan")
        val (bea, _) = signIn("Bea")
        // Ann creates the group and is its admin. Bea is the signed-in user on this device, and
        // Cid and Dan are members.
        val id = group(annToken, "Trip", bea, cid, dan)
        // Dan is made a second admin directly on the server under the lock, so Ann can leave later
        // without leaving the group adminless.
        synchronized(backend) { chat.groups[id]!!.members.first { it.userId == dan.id }.admin = 1 }
        val (home, groups) = homeGroups()
        waitFor("groups") { groups.childCount == 1 }
        groups.getChildAt(0).findViewById<View>(R.id.ivGroupImage).performClick()
        val details = Robolectric.buildActivity(GroupDetailActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
        val rv = details.findViewById<RecyclerView>(R.id.recycler)
        waitFor("participants") { rv.childCount == 4 }
        // A client signed in as Ann, used here only to emit socket requests as her.
        val admin = OtherClient(ann)
        val member = chat.groups[id]!!.members.first { it.userId == cid.id }
        assertTrue(names(rv).indexOf("Cid") in 0..2)
        // Ann removes Cid over the socket, identifying Cid by membership id. Bea's open details
        // screen must drop his row without being reloaded.
        admin.socket.emit("removeParticipantFromGroup", org.json.JSONObject().put("group_id", id).put("user_id", ann.id).put("participant_id", member.id).put("is_admin", 0))
        waitFor("Cid gone") { member.left == 1 && rv.childCount == 3 && rv.adapter!!.itemCount == 3 }
        assertEquals(listOf("Ann", "Dan", "You"), names(rv).sorted())
        assertEquals(serverCounts(id), counts(details))

        // Ann, an admin, leaves: Dan is the sole admin, and Bea, a member, may still leave
        admin.socket.emit("leaveGroup", org.json.JSONObject().put("group_id", id))
        // Only Dan and Bea ("You") remain as rows.
        waitFor("Ann gone") { rv.childCount == 2 && rv.adapter!!.itemCount == 2 }
        // Two members remain, and Dan is the single admin.
        assertEquals(Pair(2, 1), serverCounts(id))
        assertEquals(serverCounts(id), counts(details))
        // Bea is a plain member, so she may leave. After she does, only Dan is counted and the
        // delete option appears.
        details.findViewById<View>(R.id.tvExit).performClick()
        waitFor("Bea left") { details.findViewById<View>(R.id.tvDelete).visibility == View.VISIBLE }
        assertEquals(Pair(1, 1), serverCounts(id))
        admin.close()
    }
}
