/*
 * Opens one group's conversation. It shows the group passed in or fetches it, marks its stored
 * messages read, loads the newest page of history, and attaches the listener map to the shared
 * socket. The list is laid out in reverse, so older pages load when the user scrolls up, using the
 * createdAt of the last item. Outgoing messages and server replies go to response and listener
 * classes that are handed this activity. currentGroupId and the socket listeners are set in
 * onCreate and removed in onDestroy, so they only apply while this screen exists.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.NewAdapterChat
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.modal.Group
import app.wm.chinatravel.modal.NewChat
import app.wm.chinatravel.modal.User
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.RetrofitResponse
import app.wm.chinatravel.netutils.UploadAWSFile
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.EndlessRecyclerViewScrollListener
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession
import app.wm.chinatravel.utils.PermissionUtility

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.model.LatLng
import com.google.cloud.translate.TranslateOptions
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File

import org.json.JSONObject

/**
 * The group room: history from user/group/chat/history (newest at index 0, older pages on
 * scroll), text, image and location messages through send/message/in/group, and the group's
 * socket events through the listener classes of this package.
 */
class GroupChatActivity : LocalizeActivity(), View.OnClickListener {

    val currActivity: Activity = this
    var groupId = 0L
    var groupParticipantId = 0L
    var model: Group? = null
    /**
     * Read while the activity is constructed. Without a stored user, the activity cannot be
     * created.
     */
    val user: User = MyAppPreferences.getInstance(this@GroupChatActivity).userDetails!!
    lateinit var dbApp: AppDatabase
    val chatList = ArrayList<NewChat>()
    lateinit var adapterChat: NewAdapterChat
    lateinit var manager: LinearLayoutManager
    /**
     * Cleared before each history request, so onLoadMore starts no other page until something sets
     * it back to true.
     */
    var hasMorePreviousChat = true
    /**
     * Set by replyThisMsg and cleared by closing the reply bar. Only text messages send it.
     */
    var repliedMsg: NewChat? = null
    /**
     * The cropped image awaiting upload. SetFileToUploadListener runs after it is set.
     */
    var file: File? = null

    private val RESULT_LOAD = 103
    private val PLACE_PICKER_REQUEST = 104

    /**
     * The same listener objects are used to register and to remove, so onDestroy turns off only
     * this screen's handlers on the shared socket.
     */
    private val listeners: Map<String, Emitter.Listener> = mapOf(
        "newGroupMessage" to ReceiveNewMessageListener(this),
        "newParticipantInGroup" to ReceiveNewParticipantsListener(this),
        "addedNewGroupAdmin" to AddedNewGroupAdminListener(this),
        "groupAdminRemoved" to GroupAdminRemovedListener(this),
        "participantRemovedFromGroup" to ParticipantRemovedListener(this),
        "groupLeaveByParticipant" to GroupLeaveByParticipantListener(this),
        "groupFavoriteUpdate" to GroupFavoriteUpdateListener(this),
        "groupNameUpdated" to ReceiveGroupNameListener(this),
        "groupImageUpdated" to ReceiveGroupImageListener(this),
        Socket.EVENT_CONNECT to OnConnectedListener
    )

    companion object {
        fun open(currActivity: Activity, fragment: Fragment?, groupModel: Group?, groupId: Long) {
            val intent = Intent(currActivity, GroupChatActivity::class.java)
            intent.putExtra("groupModel", groupModel)
            intent.putExtra("groupId", groupId)
            // Same request code as the group details, so the list drops a group deleted here.
            if (fragment == null)
                currActivity.startActivityForResult(intent, 201)
            else
                fragment.startActivityForResult(intent, 201)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_chat)
        // The database must exist before the read marking below runs.
        dbApp = AppDatabase.getInstance(currActivity)
        groupId = intent.getLongExtra("groupId", 0)
        setActions()
        (intent.getSerializableExtra("groupModel") as Group?)?.let { showGroup(it) } ?: getGroupDetail()

        // Messages of this group are read once it is open.
        MyAppSession.currentGroupId = groupId
        dbApp.chatMessageDao().updateGroupReadMessage(user.id, groupId)
        getChatHistory("oldest")

        // Without a socket the history still loads, but no live events arrive.
        MyAppSession.mSocket?.let { socket ->
            listeners.forEach { (event, listener) -> socket.on(event, listener) }
            // The listeners are attached before connecting, so the connect event reaches them.
            if (!socket.connected()) socket.connect()
        }
    }

    private fun showGroup(group: Group) {
        model = group
        // The participant id is sent with every message and group action, and it is 0 until a
        // group has been shown.
        groupParticipantId = group.groupParticipantId
        findViewById<TextView>(R.id.tvChatPersonName).text = group.groupName
        // A group the user has left, where isDeleted is not 0, hides the send bar, so only its
        // history can be read.
        findViewById<RelativeLayout>(R.id.rlSendMsg).visibility = if (group.isDeleted == 0) View.VISIBLE else View.GONE
    }

    private fun getGroupDetail() {
        val call = APIClient.getClientV2().getGroupDetail(MyAppSession.locale, groupId)
        APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                if (data != null) {
                    try {
                        showGroup(Gson().fromJson(JSONObject(data).optJSONObject("data").toString(), Group::class.java))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun setActions() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSend).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll2).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnGallery).setOnClickListener(this)
        // The camera button is hidden here, and images come only from the gallery.
        findViewById<ImageView>(R.id.btnCamera).visibility = View.GONE
        findViewById<ImageView>(R.id.btnLocation).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivReplyClose).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_Options).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llActions).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btn_Options).visibility = View.VISIBLE

        manager = LinearLayoutManager(currActivity)
        // Reverse layout draws index 0, the newest message, at the bottom. Scrolling toward the
        // top reaches the oldest items and triggers onLoadMore.
        manager.reverseLayout = true
        val recycler = findViewById<RecyclerView>(R.id.rv_ChatDetails)
        recycler.layoutManager = manager
        adapterChat = NewAdapterChat(currActivity, chatList, null)
        recycler.adapter = adapterChat
        recycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // The empty check matters because an "old" request reads the last item of
                // chatList.
                if (hasMorePreviousChat && chatList.isNotEmpty()) {
                    findViewById<ProgressBar>(R.id.pbChat).visibility = View.VISIBLE
                    getChatHistory("old")
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ll2 -> GroupDetailActivity.open(currActivity, null, model, groupId)
            R.id.btn_Options -> showMenu(v)
            R.id.btnGallery -> {
                // Asks for permission under request code 101. Until it is granted, the tap opens
                // nothing.
                if (PermissionUtility.checkCameraPermission(currActivity, 101, null))
                    startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD)
            }
            R.id.btnLocation -> startActivityForResult(PlacePicker.IntentBuilder().build(this), PLACE_PICKER_REQUEST)
            R.id.ivReplyClose -> {
                findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.GONE
                repliedMsg = null
            }
            R.id.btnSend -> {
                val etMyMessage = findViewById<CircularBookRegularEditText>(R.id.et_MyMessage)
                val message = etMyMessage.text.toString()
                if (message.isNotBlank()) {
                    // The field is cleared at once, and the send happens after language detection.
                    etMyMessage.setText("")
                    // The message's language is detected first, so readers can have it translated.
                    AsyncTask.execute {
                        // Detection is a network call, so it runs off the main thread. Any failure
                        // sends the app's locale instead.
                        val locale = try {
                            TranslateOptions.newBuilder().setApiKey("YOUR_TRANSLATE_API_KEY").setHost(getString(R.string.translate_host)).build().service.detect(message).language
                        } catch (e: Exception) {
                            MyAppSession.locale
                        }
                        // The request goes out on the UI thread because sendNewMessage works with
                        // the activity's views and session.
                        runOnUiThread { sendNewMessage(locale, message, 0, null) }
                    }
                }
            }
        }
    }

    /**
     * The group's menu: details, favourite or not, leave (over the socket, acknowledged by
     * ExitGroupAck) or, once left, delete the history (DeleteGroupAck).
     */
    private fun showMenu(anchor: View) {
        val group = model ?: return
        val popup = PopupMenu(currActivity, anchor)
        popup.menuInflater.inflate(R.menu.group_chat_menu, popup.menu)
        // Leave shows only while the user is still in the group, and delete history only after
        // leaving. The favourite pair swaps the same way.
        popup.menu.findItem(R.id.mExitGroup).isVisible = group.isDeleted == 0
        popup.menu.findItem(R.id.mDeleteGroup).isVisible = group.isDeleted != 0
        popup.menu.findItem(R.id.mFavoriteGroup).isVisible = group.isFavorite == 0
        popup.menu.findItem(R.id.mUnFavoriteGroup).isVisible = group.isFavorite != 0
        popup.setOnMenuItemClickListener { item ->
            val json = JSONObject().put("group_id", groupId).put("chat_group_user_id", groupParticipantId)
            when (item.itemId) {
                R.id.mViewInfo -> GroupDetailActivity.open(currActivity, null, group, groupId)
                R.id.mExitGroup -> MyAppSession.mSocket?.emit("leaveGroup", json.put("is_admin", group.isAdmin), ExitGroupAck(this))
                R.id.mDeleteGroup -> MyAppSession.mSocket?.emit("deleteChatGroupHistory", json, DeleteGroupAck(this))
                R.id.mFavoriteGroup, R.id.mUnFavoriteGroup -> {
                    val favorite = item.itemId == R.id.mFavoriteGroup
                    val call = if (favorite) APIClient.getClientV2().favoriteGroup(MyAppSession.locale, groupId, groupParticipantId)
                    else APIClient.getClientV2().unFavoriteGroup(MyAppSession.locale, groupId, groupParticipantId)
                    APIClient.getResponse(call, currActivity, null, false, object : RetrofitResponse {
                        override fun onResponse(data: String?) {
                            // Only the local flag changes, and the menu reads it when it is next
                            // opened. A failed call leaves it as it was.
                            if (data != null) group.isFavorite = if (favorite) 1 else 0
                        }
                    })
                }
            }
            true
        }
        popup.show()
    }

    /**
     * The first page ("oldest", no date) is the newest messages; "old" pages go back from the
     * oldest message held.
     */
    private fun getChatHistory(type: String) {
        // For "old" pages, the date is the createdAt of the last item, which is the oldest loaded,
        // because index 0 is the newest.
        val date = if (type == "old") chatList[chatList.size - 1].createdAt else ""
        // The device id is read again from ANDROID_ID before each request that sends it.
        MyAppSession.deviceId = Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID)
        val call = APIClient.getClientV2().getGroupMessageListing(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, type, date, groupId.toString())
        hasMorePreviousChat = false
        APIClient.getResponse(call, currActivity, null, false, PreviousChatResponse(this))
    }

    /**
     * type 0 is text, 1 an uploaded image (its name is the message), 4 a location whose data must
     * be non-null. The replied-to message goes with text messages.
     */
    fun sendNewMessage(locale: String, message: String, type: Int, data: LatLng?) {
        // Image and location messages never carry the reply, even when a reply is selected.
        val parentId = if (type == 0) repliedMsg?.id else null
        val parentMessage = if (type == 0) repliedMsg?.message else null
        // For an image, the uploaded name is sent as the message and in both attachment fields.
        // Other types send null there.
        val attachment = if (type == 1) message else null
        MyAppSession.deviceId = Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID)
        val call = APIClient.getClientV2().sendGroupMessage(MyAppSession.locale, locale, MyAppSession.deviceId, MyAppSession.deviceType,
            groupId.toString(), groupParticipantId.toString(), message, attachment, attachment, type.toString(),
            data?.latitude?.toString(), data?.longitude?.toString(), parentId, parentMessage)
        APIClient.getResponse(call, currActivity, null, false, SendNewMessageResponse(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESULT_LOAD && resultCode == Activity.RESULT_OK && data != null) {
            // A gallery pick goes to the cropper. Only the crop result starts the upload.
            CropImage.activity(data.data!!).setInitialCropWindowPaddingRatio(0f).start(currActivity)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            file = File(CropImage.getActivityResult(data).uri.path!!)
            // The dialog goes to SetFileToUploadListener along with this activity, and that
            // listener continues the upload using file.
            val dialog = AppUtils.showProgress(currActivity)
            UploadAWSFile.getAwsCdnDetails(currActivity, SetFileToUploadListener(this, dialog))
        } else if (requestCode == PLACE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            val place = PlacePicker.getPlace(this, data)
            // A location is sent as type 4, with the name and address joined by an HTML line break
            // and the coordinates in the lat and long fields.
            sendNewMessage("", "${place.name}<br>${place.address}", 4, place.latLng)
        }
    }

    fun replyThisMsg(newChat: NewChat) {
        repliedMsg = newChat
        findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvUserName).text = newChat.senderName
        findViewById<TextView>(R.id.tvReplyMsg).text = newChat.message
        // The reply preview shows its image marker only for messages whose fileType is 1.
        findViewById<ImageView>(R.id.ivReplyMsg).visibility = if (newChat.fileType == 1) View.VISIBLE else View.GONE
    }

    fun scrollRecyclerToPostion(modelChat: NewChat, position: Int) {
        // Brings the given adapter position to the layout's start edge with no offset.
        manager.scrollToPositionWithOffset(position, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        MyAppSession.mSocket?.let { socket -> listeners.forEach { (event, listener) -> socket.off(event, listener) } }
        // 0 marks that no group is open, and onCreate sets the id again when a group opens.
        MyAppSession.currentGroupId = 0L
    }
}
