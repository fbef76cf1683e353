/*
 * Shows a one-to-one chat with a single friend: it loads message history page by page from the
 * server, receives live messages and typing notices over a shared Socket.IO connection, and sends
 * text, photos and picked places. The friend is identified twice: friendId is matched against
 * socket ids, and refFriendId against the numeric ids used by the REST calls and incoming
 * messages. chatList is shared by every path and kept newest-first, so live and sent messages go
 * in at index 0 while history pages are appended at the end. Typed text first goes through
 * language detection and photos through crop and upload, and every kind of send ends in
 * sendNewMessage. onCreate subscribes the socket listeners and marks the friend as the open
 * conversation, and onDestroy undoes both.
 */
package app.wm.chinatravel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.adapters.NewAdapterChat
import app.wm.chinatravel.custom_ui.CircularBookRegularEditText
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.modal.AwsCdnModel
import app.wm.chinatravel.modal.NewChat
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.netutils.AWSResponseListener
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
import com.google.gson.reflect.TypeToken
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call

/**
 * Acts as the click listener for every control wired in setActions; onClick dispatches on the view
 * id.
 */
class RecentChatActivity : LocalizeActivity(), View.OnClickListener {

    /**
     * Display name shown in the header by setData, read from the friendModel extra.
     */
    private lateinit var model: String
    /**
     * Friend's socket-side id: compared with the sender field of typing events and sent as
     * receiver in typing emits.
     */
    private lateinit var friendId: String
    /**
     * Friend's numeric id, sent as a string to the message APIs and compared with senderId of
     * incoming messages; it is 0 when the extra is absent.
     */
    private var refFriendId: Long = 0
    /**
     * Cropped image waiting to be uploaded; set in onActivityResult just before setFileToUpload
     * reads it.
     */
    internal var file: File? = null
    /**
     * Camera output target, kept across recreation through onSaveInstanceState so the camera
     * result can still be handed to the cropper.
     */
    private var uri: Uri? = null
    internal lateinit var manager: LinearLayoutManager
    internal lateinit var adapterChat: NewAdapterChat
    /**
     * Single backing list for the adapter, ordered newest first; each change is made on the UI
     * thread and followed by an adapter notify.
     */
    internal val chatList = ArrayList<NewChat>()
    /**
     * Running typing-indicator timer, kept so that a newer typing event can cancel it.
     */
    private var timer: CountDownTimer? = null
    private val currActivity: Activity = this
    private val user = MyAppPreferences.getInstance(currActivity).userDetails!!

    /**
     * Gates onLoadMore; it is cleared only when a history response yields a null list.
     */
    var hasMorePreviousChat = true
    /**
     * Request codes are distinct so onActivityResult can tell results apart; the cropper uses its
     * own library code.
     */
    private val PERMISSION_REQUEST_CAMERA = 101
    private val REQUEST_CAMERA = 102
    private val RESULT_LOAD = 103
    private val PLACE_PICKER_REQUEST = 104

    /**
     * Message being replied to; sendNewMessage reads it, and it is cleared when the reply bar is
     * closed or a send response arrives.
     */
    var repliedMsg: NewChat? = null
    private lateinit var dbApp: AppDatabase


    private val onConnected: Emitter.Listener = Emitter.Listener {
    }

    companion object {
        /**
         * Starts the chat screen; the extra keys must match those read in getExtras.
         */
        fun open(currActivity: Activity, friend: String, friendId: String, refFriendId: Long) {
            val i = Intent(currActivity, RecentChatActivity::class.java)
            i.putExtra("friendModel", friend)
            i.putExtra("friendId", friendId)
            i.putExtra("refFriendId", refFriendId)
            currActivity.startActivity(i)
            currActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        }
    }


    /**
     * Socket.IO calls listeners off the main thread, so list and adapter changes are posted to the
     * UI thread. Only the first event argument is read, and only messages sent by this screen's
     * friend are shown. A payload that fails to parse is printed and dropped.
     */
    private val receiveNewMessage = Emitter.Listener { os ->
        runOnUiThread {
            try {

                val data = if (os.isNotEmpty()) os[0]?.toString() else null
                if (data != null) {
                    val newChatModel = Gson().fromJson(data, NewChat::class.java)
                    // Matches on the numeric id, whereas the typing listener matches on friendId.
                    if (newChatModel != null && newChatModel.senderId == refFriendId.toString()) {
                        chatList.add(0, newChatModel)
                        adapterChat.notifyItemInserted(0)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the typing indicator when the event's sender is this screen's friend; runs on the UI
     * thread because addMessage touches views and starts a timer.
     */
    private val userTypeListener = Emitter.Listener {
        runOnUiThread {
            try {
                val data = if (it.isNotEmpty()) it[0]?.toString() else null
                if (data != null) {
                    val obj = JSONObject(data)
                    val senderName = obj.optString("senderName")
                    val sender = obj.optString("sender")

                    // Example: an event whose sender equals friendId and whose senderName is A
                    // shows A followed by the typing string for about one second.
                    if (sender == friendId) addMessage(senderName)
                }
            } catch (js: JSONException) {
                js.printStackTrace()
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a pending camera Uri is saved; the chat list is reloaded from the server instead.
        if (uri != null) outState.putParcelable("cameraUri", uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera Uri first, so a capture that finished while the activity was gone
        // can still be cropped.
        savedInstanceState?.getParcelable<Uri>("cameraUri")?.let { uri = it }
        setContentView(R.layout.layout_chat)
        // The database must be ready before getExtras runs, because getExtras marks this
        // conversation's stored messages as read.
        dbApp = AppDatabase.getInstance(currActivity)
        getExtras()
        // setActions creates manager and the adapter, so it must run before setLoadMoreListener,
        // which hands manager to the scroll listener.
        setActions()
        setLoadMoreListener()
        setData()

        // The socket is shared app-wide through MyAppSession; the message and typing listeners
        // added here are removed in onDestroy.
        val mSocket = MyAppSession.mSocket

        if (mSocket != null) {
            //Connect
            mSocket.on(Socket.EVENT_CONNECT, onConnected)

            //Listen
            mSocket.on("newMessageForUser", receiveNewMessage)
            mSocket.on("userTypingListener", userTypeListener)

            // Connects only when not already connected, so reopening a chat reuses a live
            // connection.
            if (!mSocket.connected()) {
                mSocket.connect()
            }
        }
    }

    private fun setData() {
        findViewById<TextView>(R.id.tvChatPersonName).text = model
    }

    /**
     * Reads the friend identifiers, records this friend as the open conversation, marks stored
     * messages read and starts the first history request.
     */
    private fun getExtras() {
        if (intent.extras != null) {
            model = intent.getStringExtra("friendModel")!!
            friendId = intent.getStringExtra("friendId")!!
            refFriendId = intent.getLongExtra("refFriendId", 0)

            // Cleared again in onDestroy, so this holds friendId only while this screen exists.
            MyAppSession.currentRecentFriendId = friendId
            dbApp.chatMessageDao().updateRecentReadMessage(user.id, MyAppSession.socketUserId, friendId)

            // chatList is still empty when this runs from onCreate, so the first request asks for
            // the oldest type with no date.
            if (chatList.isNotEmpty())
                getChatHistory("newest", isFirstTime = false)
             else
                getChatHistory("oldest",isFirstTime = true)
        }
    }

    private fun setActions() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnSend).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll2).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnGallery).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnCamera).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnLocation).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlReplyMsg).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivReplyClose).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.llActions).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btn_Options).visibility = View.VISIBLE

        // Newest messages sit at index 0 and are shown at the bottom
        manager = LinearLayoutManager(currActivity)
        manager.reverseLayout = true
        findViewById<RecyclerView>(R.id.rv_ChatDetails).layoutManager = manager
        // The adapter holds the same chatList instance, so later list changes only need a notify
        // call.
        adapterChat = NewAdapterChat(currActivity, chatList, null)
        findViewById<RecyclerView>(R.id.rv_ChatDetails).adapter = adapterChat

        // Every keystroke fires onTextChanged and emits a typing event, and so does the clear
        // after a send.
        findViewById<CircularBookRegularEditText>(R.id.et_MyMessage).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                userStartTypingCase()
            }

            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnGallery -> {
                // Gallery and camera are both gated by the camera permission check with the same
                // request code; when the check returns false, nothing opens on this tap.
                if (PermissionUtility.checkCameraPermission(currActivity, PERMISSION_REQUEST_CAMERA, null)) galleryIntent()
            }
            R.id.btnCamera -> {
                if (PermissionUtility.checkCameraPermission(currActivity, PERMISSION_REQUEST_CAMERA, null)) takePicture()
            }
            R.id.ivBack -> onBackPressed()
            R.id.btnLocation -> {
                val builder = PlacePicker.IntentBuilder()
                // The picked place comes back in onActivityResult under PLACE_PICKER_REQUEST.
                startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST)
            }
            R.id.btnSend -> {
                val etMyMessage = findViewById<CircularBookRegularEditText>(R.id.et_MyMessage)
                // Blank or whitespace-only input is ignored.
                if (!etMyMessage.text.toString().isBlank()) {
                    // The reply bar is hidden at once, but repliedMsg stays set until the send
                    // response arrives, so the reply still goes out with this message.
                    findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.GONE
                    // The text is captured as a String before the field is cleared, so the clear
                    // does not change what is sent.
                    getLocaleFromMessage(etMyMessage.text.toString())
                    etMyMessage.setText("")
                }
            }
            R.id.ivReplyClose -> {
                // Closing the bar drops the reply target, so the next send carries empty reply
                // fields.
                findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.GONE
                repliedMsg = null
            }
        }
    }

    /**
     * Detects the message language on a background thread, then sends the message as plain text
     * tagged with that language code.
     */
    private fun getLocaleFromMessage(message: String) {
        class TranslateTask : AsyncTask<String, Void, String>() {
            override fun doInBackground(vararg params: String): String {
                // A new translate client is built for every message.
                val translate = TranslateOptions.newBuilder().setApiKey("YOUR_TRANSLATE_API_KEY").setHost(getString(R.string.translate_host)).build().getService()
                var locale = ""

                try {
                    val detection = translate.detect(message)
                    locale = detection.language
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Detection failed, fall back to the keyboard's language
                    val imm = currActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    val subtype = imm.currentInputMethodSubtype
                    val language = subtype?.locale ?: ""

                    // Keeps the two-letter language part; for example, a subtype locale of en_US
                    // yields en, and values shorter than two characters are used whole.
                    locale = if (language.length >= 2) language.substring(0, 2) else language
                }

                return locale
            }

            override fun onPostExecute(result: String) {
                // Runs on the main thread after detection; type 0 means plain text with no
                // location.
                sendNewMessage(result,message,0,null)
            }
        }

        TranslateTask().execute()
    }

    /**
     * Builds the send request by type. Type 0, and any unlisted type, sends text with reply
     * fields. Type 1 sends an uploaded file reference, putting the same value in both the message
     * and attachment slots, with a reply id but no reply text. Type 4 sends a location with no
     * reply fields and needs a non-null data.
     */
    internal fun sendNewMessage(locale: String, message: String, type: Int, data: LatLng?) {
        // isGEO is 1 exactly when a LatLng is passed; only the place picker passes one.
        val isGEO = if (data != null) 1 else 0

        var repliedId = ""
        var repliedMessage = ""

        if(repliedMsg != null) {
            repliedId = repliedMsg!!.id
            repliedMessage = repliedMsg!!.message
        }


        // The device id is refreshed into the shared session before each request.
        MyAppSession.deviceId = Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID)
        val call: Call<String>?

        when(type){
            0 -> call = APIClient.getClientV3().sendPrivateMsg(MyAppSession.locale,locale, MyAppSession.deviceId ,MyAppSession.deviceType,refFriendId.toString(),message,null,isGEO.toString(),null,null,repliedId,"","",repliedMessage,null,"0")
            1 -> call = APIClient.getClientV3().sendPrivateMsg(MyAppSession.locale,locale, MyAppSession.deviceId ,MyAppSession.deviceType,refFriendId.toString(),message,"1",isGEO.toString(),null,null,repliedId,"","","",message,"1")
            4 -> call = APIClient.getClientV3().sendPrivateMsg(MyAppSession.locale,locale, MyAppSession.deviceId ,MyAppSession.deviceType,refFriendId.toString(),message,null,isGEO.toString(),data!!.latitude.toString(),data.longitude.toString(),"","","","",null,"0")
            else -> call = APIClient.getClientV3().sendPrivateMsg(MyAppSession.locale,locale, MyAppSession.deviceId ,MyAppSession.deviceType,refFriendId.toString(),message,null,isGEO.toString(),null,null,repliedId,"","",repliedMessage,null,"0")
        }

        // The list shows the server's returned copy of the stored message, not the local text.
        APIClient.getResponse(call, currActivity,null, false, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                if (data != null) {
                    try {
                        val dataObj = JSONObject(data.toString())
                        // Reply state is cleared only once a response with data arrives.
                        if (repliedMsg != null) {
                            findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.GONE
                            repliedMsg = null
                        }

                        val newChatModel = Gson().fromJson(dataObj.getJSONObject("data").toString(), NewChat::class.java)
                        // Inserted at index 0 and scrolled there, so the sent message appears at
                        // the bottom of the reversed list.
                        currActivity.runOnUiThread {
                            chatList.add(0, newChatModel)
                            adapterChat.notifyItemInserted(0)
                            manager.scrollToPosition(0)
                        }


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Sends the current field text to the friend as a typing event, carrying both the socket ids
     * and the numeric ids of sender and receiver.
     */
    private fun userStartTypingCase() {
        val sendUserTyping = JSONObject()
        sendUserTyping.put("sender", MyAppSession.socketUserId)
        sendUserTyping.put("senderName", user.name)
        sendUserTyping.put("ref_sender_id", user.id)
        sendUserTyping.put("ref_receiver_id", refFriendId)
        sendUserTyping.put("receiver", friendId)
        sendUserTyping.put("message", findViewById<CircularBookRegularEditText>(R.id.et_MyMessage).text.toString())

        val socket = MyAppSession.mSocket ?: return
        // When disconnected, this only starts a connection and does not emit the event; a later
        // keystroke will emit one.
        if (socket.connected()) socket.emit("userTyping", sendUserTyping) else socket.connect()
    }

    /**
     * Loads a page of messages and appends it to the end of chatList. createdAt anchors the page:
     * it is empty on the first load, the last item's time for old, and the first item's time
     * otherwise, or the current time in the server UTC format when the list is empty.
     */
    private fun getChatHistory(type: String, isFirstTime: Boolean) {

        var createdAt = ""
        if(!isFirstTime){
            createdAt = if (chatList.isNotEmpty()) {

                // With the newest message at index 0, the last index holds the oldest loaded
                // message, so old pages continue from there.
                val index = if(type == "old") chatList.size-1 else 0
                chatList[index].createdAt
            } else {
                val c = Calendar.getInstance()
                val sdf = AppUtils.serverUTCDateTimeFormat
                sdf.format(c.time)
            }
        }

        MyAppSession.deviceId = Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID)
        val call = APIClient.getClientV3().getPrivateMessageListing(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, type, createdAt,refFriendId.toString())
        APIClient.getResponse(call, currActivity,null, false, object : RetrofitResponse {
            override fun onResponse(data: String?) {
                if (data != null) {
                    try {
                        val dataObj = JSONObject(data.toString())

                        val typeChat = object : TypeToken<ArrayList<NewChat>>() {}.type
                        val listChat = Gson().fromJson<ArrayList<NewChat>>(dataObj.optString("data"), typeChat)
                        currActivity.runOnUiThread {
                            findViewById<ProgressBar>(R.id.pbChat).visibility = View.GONE
                            if (listChat != null) {
                                // A non-null list keeps paging on even when it is empty; only a
                                // null list stops onLoadMore.
                                hasMorePreviousChat = true

                                chatList.addAll(listChat)

                                adapterChat.notifyDataSetChanged()

                                // pos is the list size before this page was added. Example: with
                                // 20 messages shown and 10 loaded, pos is 20, the index of the
                                // first newly appended message.
                                val pos = chatList.size - listChat.size

                                if(pos > 0){
                                    if(listChat.isNotEmpty())
                                        manager.scrollToPosition(chatList.size - listChat.size)
                                }else{
                                    // On the first load pos is 0, and the scroll is delayed by
                                    // 2000 ms.
                                    Handler().postDelayed({
                                        if(listChat.isNotEmpty())
                                            manager.scrollToPosition(chatList.size - listChat.size)
                                    },2000)
                                }
                            } else {
                                hasMorePreviousChat = false
                            }
                        }


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun getChatFromDB() {
    }

    private fun setLoadMoreListener() {
        // Fires as the user scrolls toward the end of the list, which reverse layout places at the
        // top of the screen, and asks for older history.
        findViewById<RecyclerView>(R.id.rv_ChatDetails).setOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                if (hasMorePreviousChat) {
                    // The spinner is hidden again when the history response is handled.
                    findViewById<ProgressBar>(R.id.pbChat).visibility = View.VISIBLE
                    getChatHistory("old", false)
                }
            }
        })
    }

    /**
     * Each call cancels the previous timer, so the indicator stays visible until 1000 ms after the
     * latest typing event; every 500 ms a tick rewrites the same text.
     */
    internal fun addMessage(sender: String) {
        if (timer != null) timer!!.cancel()
        findViewById<TextView>(R.id.tv_typingAction).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_typingAction).text = sender +" "+ getString(R.string.typing)
        timer = object : CountDownTimer(1000, 500) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tv_typingAction).text = sender +" "+ getString(R.string.typing)
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.tv_typingAction).visibility = View.GONE
            }
        }.start()

    }

    /**
     * Opens the camera writing to a fresh file. On Android N and later the path is shared as a
     * FileProvider content Uri whose authority is the package name plus .provider; on earlier
     * versions it is shared as a file Uri. Any exception is printed and the camera does not open.
     */
    private fun takePicture() {
        try {
            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            val file = getOutputMediaFile()
            uri = Uri.fromFile(file)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(currActivity, currActivity.applicationContext.packageName + ".provider", file!!)

            } else {
                uri = Uri.fromFile(file)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Assigning flags replaces any earlier ones, and the write grant is added after.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CAMERA)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun galleryIntent() {
        try {
            val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(galleryIntent, RESULT_LOAD)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns a new jpg path, named IMG_ plus a yyyyMMdd_HHmmss timestamp, in an app-named folder
     * under public Pictures, or null if the folder cannot be created.
     */
    private fun getOutputMediaFile(): File? {
        val mediaStorageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) return null
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
    }

    /**
     * Routes results by request code: gallery and camera images both go through the cropper, a
     * successful crop is uploaded and sent, and a picked place is sent as a location message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESULT_LOAD) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A padding ratio of zero makes the initial crop window cover the whole image.
                CropImage.activity(data.data!!).setInitialCropWindowPaddingRatio(0f).start(currActivity)
            }
        } else if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // Uses the saved uri, since the camera writes to it rather than returning the
                // image in data.
                CropImage.activity(uri!!).setInitialCropWindowPaddingRatio(0f).start(currActivity)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val path = resultUri.path
                // The cropped file's path replaces file, which setFileToUpload then uploads.
                file = File(path)
                if (file != null) setFileToUpload()

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }else if(requestCode == PLACE_PICKER_REQUEST){
            if(resultCode == Activity.RESULT_OK){
                val place = PlacePicker.getPlace(this,data)
                // The place text joins name and address with a <br> tag and is sent with an empty
                // locale as type 4.
                sendNewMessage("","${place.name}<br>${place.address}",4,place.latLng)

            }
        }
    }

    /**
     * Uploads in two steps: it first fetches the CDN details, then uploads file with them, and the
     * upload's String result becomes a type 1 message. Both the null-details branch and the upload
     * callback hide the progress loader.
     */
    private fun setFileToUpload() {
        val loader = AppUtils.showProgress(currActivity)
        UploadAWSFile.getAwsCdnDetails(currActivity, object : AWSResponseListener {
            override fun onResponse(data: Any?) {
                if (data != null) {
                    UploadAWSFile.uploadFile(currActivity, file!!, 0, data as AwsCdnModel, object : AWSResponseListener {
                        override fun onResponse(data: Any?) {
                            AppUtils.hideProgress(loader)
                            if (data != null) {

                                sendNewMessage("",data as String,1,null)

                            }
                        }
                    })
                } else AppUtils.hideProgress(loader)
            }
        })
    }

    /**
     * Removes the message and typing listeners from the shared socket and clears the
     * open-conversation marker set in getExtras; the socket itself is not disconnected here.
     */
    override fun onDestroy() {
        super.onDestroy()
        val mSocket = MyAppSession.mSocket
        if (mSocket != null) {
            //Unsubscribe
            mSocket.off("newMessageForUser", receiveNewMessage)
        }

        val mSocket1 = MyAppSession.mSocket
        if (mSocket1 != null) {
            //Unsubscribe
            mSocket1.off("userTypingListener", userTypeListener)
        }


        MyAppSession.currentRecentFriendId = ""
    }

    /**
     * Sets the reply target that sendNewMessage reads and fills the reply bar with the message's
     * sender and text; the image mark shows only when the message has an attachment file.
     */
    fun replyThisMsg(newChat: NewChat) {
        repliedMsg = newChat
        findViewById<RelativeLayout>(R.id.rlReplyMsg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvUserName).text = newChat.senderName
        findViewById<TextView>(R.id.tvReplyMsg).text = newChat.message

        if(newChat.attachmentFile!=null) {
            findViewById<ImageView>(R.id.ivReplyMsg).visibility = View.VISIBLE
        }
        else{
            findViewById<ImageView>(R.id.ivReplyMsg).visibility = View.GONE
        }
    }

    fun scrollRecyclerToPostion(modelChat: NewChat, position: Int) {

    }
}
