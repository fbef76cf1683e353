/*
 * Runs the general chat room end to end under Robolectric. Bea posts through the API before Ann
 * opens Home, so the room starts with one message. Ann then sends a message, replies to Bea's
 * message, receives Bea's next message live and reports it. A second client signed in as Bea
 * listens for newGeneralMessage events, so each send from Ann's screen is checked against what
 * another user actually receives. The backend's chat area confirms the report, and each step waits
 * on the adapter's item count as it grows from 1 to 4.
 */
package app.wm.chinatravel

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import app.wm.chinatravel.ChatTestSupport.OtherClient
import app.wm.chinatravel.ChatTestSupport.account
import app.wm.chinatravel.ChatTestSupport.api
import app.wm.chinatravel.ChatTestSupport.backend
import app.wm.chinatravel.ChatTestSupport.find
import app.wm.chinatravel.ChatTestSupport.signIn
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.fragments.GeneralChatFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.servers.ChatApi

@RunWith(RobolectricTestRunner::class)
class GeneralChatTest {

    @Before
    fun setUp() = ChatTestSupport.reset()

    /**
     * Sends a general-room message through the API as the token's owner, bypassing every screen.
     * The room opened afterwards must either load the message or receive it live.
     */
    private fun send(token: String, text: String) =
        api(token, "send/general/message", mapOf("locale" to "en", "message" to text, "message_locale" to "en", "device_id" to "d", "device_type" to "android"))

    /**
     * Opens a row's more menu and taps one of its options. The menu is read as the latest dialog,
     * so this must run straight after the click, before any other dialog appears.
     */
    private fun options(rv: RecyclerView, position: Int, option: Int) {
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.ivUserMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    @Test
    fun readSendReplyReceiveLiveAndReport() {
        val (bea, beaToken) = account("Bea")
        send(beaToken, "Hi from Bea")
        val (ann, _) = signIn("Ann")
        val other = OtherClient(bea, "newGeneralMessage")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.llNotification).performClick()
        val room = find<GeneralChatFragment>(home).view!!
        val rv = room.findViewById<RecyclerView>(R.id.rv_ChatDetails)
        waitFor("the room") { rv.adapter!!.itemCount == 1 }

        room.findViewById<EditText>(R.id.et_MyMessage).setText("Hello room")
        room.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("Hello room", other.next("newGeneralMessage").getString("message"))
        waitFor("own message") { rv.adapter!!.itemCount == 2 }

        // The reply's parent_message is asserted to be "Hi from Bea", so position 1 holds Bea's
        // first message. The list therefore runs newest first: Ann's own message sits at 0.
        options(rv, 1, R.id.llReply)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.rlReplyMsg).visibility)
        room.findViewById<EditText>(R.id.et_MyMessage).setText("Welcome Bea")
        room.findViewById<View>(R.id.btnSend).performClick()
        val reply = other.next("newGeneralMessage")
        assertEquals("Hi from Bea", reply.getString("parent_message"))
        waitFor("reply shown") { rv.adapter!!.itemCount == 3 && room.findViewById<View>(R.id.rlReplyMsg).visibility == View.GONE }

        send(beaToken, "Bea again")
        waitFor("live message") { rv.adapter!!.itemCount == 4 }

        // Bea's live message is now newest, at position 0. Reporting it and confirming the dialog
        // targets the last message the backend holds for the general room, which the next wait
        // checks.
        options(rv, 0, R.id.llReport)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val chat = backend.area(ChatApi::class.java)
        waitFor("report") { chat.general.last().reportedBy.contains(ann.id) }
        waitFor("success dialog") { ShadowDialog.getLatestDialog().isShowing && ShadowDialog.getLatestDialog() !== null }
        other.close()
    }
}
