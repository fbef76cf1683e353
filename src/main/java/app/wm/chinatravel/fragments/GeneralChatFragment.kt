/*
 * Loads, sends and receives the general room's messages, all through the one list chatList. The
 * adapter is built over that list and is notified after every change, with index 0 always the
 * newest message. Pages from the server are appended at the end, while sent messages and socket
 * messages go in at index 0 through addMessage, which also drops duplicates. Sending has three
 * steps: onClick detects the language on a background thread, posts back to the UI thread, and
 * then sendMessage calls the server. The socket listener is attached in onCreateView and removed
 * in onDestroy.
 */
package app.wm.chinatravel.fragments

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.NewAdapterChat
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.modal.NewChat
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.emitter.Emitter
import com.google.cloud.translate.TranslateOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * The general room every signed-in user shares (page 0 of ChatFragment): messages from
 * general/message/listings (newest at index 0, older pages on scroll), sending and replying
 * through send/general/message, and others' messages live from the socket's newGeneralMessage.
 */
class GeneralChatFragment : Fragment(), View.OnClickListener {

    private lateinit var rootView: View
    private lateinit var currActivity: Activity
    private lateinit var manager: LinearLayoutManager
    private lateinit var adapterChat: NewAdapterChat
    /**
     * Index 0 is the newest message and the last index is the oldest. The adapter gets this list
     * and is notified after each change.
     */
    private val chatList = ArrayList<NewChat>()
    /**
     * The message that the next send answers, or null when the send is not a reply.
     */
    private var repliedMsg: NewChat? = null
    /**
     * Gates paging. getMessages clears it so that scroll callbacks cannot start a second request
     * while one is running. Only a parsed, non-empty page turns it back on.
     */
    private var hasMorePreviousChat = true

    /**
     * Kept as a field so that onDestroy can pass the same instance to off().
     */
    private val receiveNewMessage = Emitter.Listener { args ->
        currActivity.runOnUiThread {
            try {
                // args[0] is the message payload, and its toString() gives JSON text for Gson.
                val chat = Gson().fromJson(args[0].toString(), NewChat::class.java)
                addMessage(chat)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.layout_chat, container, false)
        currActivity = activity!!
        rootView.findViewById<LinearLayout>(R.id.rlHeader).visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.btnSend).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.ivReplyClose).setOnClickListener(this)

        manager = LinearLayoutManager(currActivity)
        // The adapter's index 0 is drawn at the bottom, so the newest message sits above the input
        // field and older pages grow upward.
        manager.reverseLayout = true
        val recycler = rootView.findViewById<RecyclerView>(R.id.rv_ChatDetails)
        recycler.layoutManager = manager
        adapterChat = NewAdapterChat(currActivity, chatList, this)
        recycler.adapter = adapterChat
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Both checks are needed: "old" reads the last element, so an empty list must not
                // page.
                if (hasMorePreviousChat && chatList.isNotEmpty()) getMessages("old")
            }
        })
        getMessages("newest")
        MyAppSession.mSocket?.on("newGeneralMessage", receiveNewMessage)
        return rootView
    }

    /**
     * "newest" is the latest page; "old" goes back from the oldest message held.
     */
    private fun getMessages(type: String) {
        rootView.findViewById<ProgressBar>(R.id.pbChat).visibility = View.VISIBLE
        hasMorePreviousChat = false
        // The paging cursor is the createdAt of the oldest held message, the last one in the list.
        // "newest" sends an empty cursor.
        val createdAt = if (type == "old") chatList[chatList.size - 1].createdAt else ""
        // The id is read again before each load and stored in MyAppSession, where sendMessage
        // reads it too.
        MyAppSession.deviceId = Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID)
        val call = APIClient.getClientV2().getGeneralMsg(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, type, createdAt)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                rootView.findViewById<ProgressBar>(R.id.pbChat).visibility = View.GONE
                if (data != null) {
                    try {
                        // If the reply has no "data" key, optString gives "", Gson returns null
                        // for that, and the block below is skipped.
                        val list: ArrayList<NewChat>? = Gson().fromJson(JSONObject(data).optString("data"), object : TypeToken<ArrayList<NewChat>>() {}.type)
                        if (list != null) {
                            // An empty page means there is no older history, so onLoadMore stops
                            // asking.
                            hasMorePreviousChat = list.isNotEmpty()
                            // addAll appends at the end, so an older page lands above what is
                            // already shown.
                            chatList.addAll(list)
                            adapterChat.notifyDataSetChanged()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivReplyClose -> {
                rootView.findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.GONE
                repliedMsg = null
            }
            R.id.btnSend -> {
                val etMyMessage = rootView.findViewById<CircularBookRegularEditText>(R.id.et_MyMessage)
                val message = etMyMessage.text.toString()
                if (message.isNotBlank()) {
                    // The field is cleared right away, before the background detection and the
                    // network call finish.
                    etMyMessage.setText("")
                    // Language detection is a network call, so it runs off the main thread.
                    AsyncTask.execute {
                        val locale = try {
                            TranslateOptions.newBuilder().setApiKey("YOUR_TRANSLATE_API_KEY").setHost(currActivity.getString(R.string.translate_host)).build().service.detect(message).language
                        } catch (e: Exception) {
                            // If detection fails for any reason, the message is tagged with the
                            // app's own locale.
                            MyAppSession.locale
                        }
                        currActivity.runOnUiThread { sendMessage(locale, message) }
                    }
                }
            }
        }
    }

    private fun sendMessage(locale: String, message: String) {
        // The first locale is the app's and the second is the detected language of the text. The
        // reply id and text are null when no reply is pending.
        val call = APIClient.getClientV2().sendNewGenMsg(MyAppSession.locale, locale, MyAppSession.deviceId, MyAppSession.deviceType,
            message, "0", null, "0", repliedMsg?.id, repliedMsg?.message)
        APIClient.getResponse(call, currActivity, this, false, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                if (data != null) {
                    try {
                        // The server sends back the stored message, which goes in at the top. If
                        // the socket also delivers it, addMessage skips the second copy.
                        addMessage(Gson().fromJson(JSONObject(data).getJSONObject("data").toString(), NewChat::class.java))
                        rootView.findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.GONE
                        // The reply state is cleared only after a successful send, so a failed
                        // send keeps the reply.
                        repliedMsg = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /** A message already held (the own one, back from the socket too) is not added twice. */
    private fun addMessage(chat: NewChat) {
        // This is a linear scan over all held ids. For example, when the send reply has already
        // added id "a1", the socket's copy of "a1" is dropped.
        if (chatList.none { it.id == chat.id }) {
            chatList.add(0, chat)
            adapterChat.notifyItemInserted(0)
            // The list jumps to the new message at the bottom.
            manager.scrollToPosition(0)
        }
    }

    /**
     * Marks newChat as the target of the next send and fills the reply bar. Pressing ivReplyClose
     * or a successful send clears it.
     */
    fun replyThisMsg(newChat: NewChat) {
        repliedMsg = newChat
        rootView.findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.tvUserName).text = newChat.senderName
        rootView.findViewById<TextView>(R.id.tvReplyMsg).text = newChat.message
    }

    fun scrollRecyclerToPostion(modelChat: NewChat, position: Int) {
        // With reverseLayout the offset is measured from the bottom edge, so position is aligned
        // to the bottom.
        manager.scrollToPositionWithOffset(position, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes only this fragment's listener from the shared socket.
        MyAppSession.mSocket?.off("newGeneralMessage", receiveNewMessage)
    }
}
