/*
 * Shows a chat conversation as a RecyclerView list, placing each Chat on the local user's side or
 * the sender's side and rendering it as text, image or location according to its fileType.
 * onBindViewHolder decides the side by comparing the sender id with the logged-in user id, formats
 * the timestamp and fills the matching views. When a text message is in another language,
 * translateMessage translates it in the background and writes the result to the Chat, the bound
 * view and the database. The view holder attaches its click actions once per inflated row: open an
 * image or a map, open a profile, toggle the original text, or report a message over the shared
 * socket. After the server acknowledges a report, a confirmation dialog is shown.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.activities.HomeActivity
import app.wm.chinatravel.activities.ProfileActivity
import app.wm.chinatravel.database.AppDatabase
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.github.nkzawa.socketio.client.Ack
import com.github.siyamed.shapeimageview.RoundedImageView
import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions
import com.stfalcon.frescoimageviewer.ImageViewer

import java.util.ArrayList

import org.json.JSONObject

/**
 * chatList is read by index both when binding and inside click handlers, so its contents must
 * match the change notifications this adapter has been given. The runtime type of currActivity
 * chooses between group-chat and one-to-one behaviour throughout.
 */
class AdapterChat(private val currActivity: Activity, private val chatList: ArrayList<Chat>) : RecyclerView.Adapter<AdapterChat.MyViewHolder>() {

    /**
     * Holds the most recent options dialog. Each call to openMoreOptionsDialog replaces it, and
     * its click handlers dismiss whatever dialog it points to when they fire.
     */
    var `dialog`: AlertDialog? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_new_chat, parent, false))
    }

    /**
     * Holders are recycled, so both halves of the row are hidden first and only the matching one
     * is shown again. Any view this method does not set keeps the state left by an earlier bind.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = chatList[position]

        val rlMyMsg = holder.itemView.findViewById<RelativeLayout>(R.id.rl_MyMsg)
        rlMyMsg.visibility = View.GONE

        val rlSender = holder.itemView.findViewById<RelativeLayout>(R.id.rl_sender)
        rlSender.visibility = View.GONE

        // A message with no sender returns here with both halves still GONE, so its row shows
        // nothing.
        val sender = model.sender ?: return
        // Group chat compares against the stored user id turned into a string: a stored id of 42
        // matches a customerId of "42". If userDetails is null, the safe call makes toString give
        // "null", so the message counts as someone else's. Other chats compare against the socket
        // session's user id.
        val isMe: Boolean = if (currActivity is GroupChatActivity) {
            sender.customerId == MyAppPreferences.getInstance(currActivity).userDetails?.id.toString()
        } else {
            sender.customerId == MyAppSession.socketUserId
        }
        // Two server timestamp formats are tried in order. A value that matches neither is shown
        // exactly as received.
        val formatedDateTime: String?
        if (AppUtils.isValidFormat(model.createdAt, AppUtils.serverUTCDateTimeFormat)) {
            formatedDateTime =
                AppUtils.convertDateToHumanTime(currActivity, AppUtils.serverUTCDateTimeFormat.parse(model.createdAt))
        } else if (AppUtils.isValidFormat(model.createdAt, AppUtils.serverChatUTCDateTimeFormat)) {
            formatedDateTime = AppUtils.convertDateToHumanTime(currActivity, AppUtils.serverChatUTCDateTimeFormat.parse(model.createdAt))
        } else {
            formatedDateTime = model.createdAt
        }
        if (isMe) {
            rlMyMsg.visibility = View.VISIBLE
            rlSender.visibility = View.GONE
            // file type 0: text, 1: image, 4: location
            when (model.fileType) {
                0 -> {
                    val llMyMsg = holder.itemView.findViewById<LinearLayout>(R.id.llMyMsg)
                    llMyMsg.visibility = View.VISIBLE
                    val llMyImage = holder.itemView.findViewById<LinearLayout>(R.id.llMyImage)
                    llMyImage.visibility = View.GONE

                    val tvMyMsg = holder.itemView.findViewById<TextView>(R.id.tv_MyMsg)
                    // The tag marks which Chat this view currently shows. translateMessage checks
                    // it by identity before writing text back.
                    tvMyMsg.tag = model
                    // A message already in the session locale, or tagged "und", is shown as is
                    // with no translation.
                    if (model.lang == MyAppSession.locale || model.lang == "und") {
                        tvMyMsg.text = model.message
                    } else {
                        // An empty translatedMessage means no translation is stored yet. The
                        // original text is shown meanwhile, and each bind that finds it still
                        // empty starts another request.
                        if (model.translatedMessage!!.isEmpty()) {
                            tvMyMsg.text = model.message
                            translateMessage(tvMyMsg, model)
                        } else {
                            tvMyMsg.text = model.translatedMessage
                        }
                    }

                    // This view always holds the original text. isShowing decides below whether it
                    // appears under the translated line.
                    val tvReceiverMsg = holder.itemView.findViewById<TextView>(R.id.tvReceiverMsg)
                    tvReceiverMsg.text = model.message

                    val tvMyMsgTime = holder.itemView.findViewById<TextView>(R.id.tv_MyMsgTime)
                    tvMyMsgTime.text = formatedDateTime

                    if (model.isShowing) {
                        tvReceiverMsg.visibility = View.VISIBLE
                    } else {
                        tvReceiverMsg.visibility = View.GONE
                    }
                }
                1 -> {
                    val llMyMsg = holder.itemView.findViewById<LinearLayout>(R.id.llMyMsg)
                    llMyMsg.visibility = View.GONE
                    val llMyImage = holder.itemView.findViewById<LinearLayout>(R.id.llMyImage)
                    llMyImage.visibility = View.VISIBLE

                    val tvMyAddress = holder.itemView.findViewById<TextView>(R.id.tvMyAddress)
                    tvMyAddress.visibility = View.GONE

                    val tvMyImgTime = holder.itemView.findViewById<TextView>(R.id.tvMyImgTime)
                    tvMyImgTime.text = formatedDateTime

                    // For image messages the message field holds the image reference, which
                    // setImagePath turns into a loadable path.
                    val image: String = AppUtils.setImagePath(model.message, "awsImage")
                    AppUtils.loadImageInside(
                        image,
                        holder.itemView.findViewById(R.id.ivMyImgMsg),
                        R.drawable.placeholder_rect,
                        400,
                        500
                    )
                }
                4 -> {
                    val llMyMsg = holder.itemView.findViewById<LinearLayout>(R.id.llMyMsg)
                    llMyMsg.visibility = View.GONE
                    val llMyImage = holder.itemView.findViewById<LinearLayout>(R.id.llMyImage)
                    llMyImage.visibility = View.VISIBLE

                    val tvMyAddress = holder.itemView.findViewById<TextView>(R.id.tvMyAddress)
                    tvMyAddress.visibility = View.VISIBLE

                    val tvMyImgTime = holder.itemView.findViewById<TextView>(R.id.tvMyImgTime)
                    tvMyImgTime.text = formatedDateTime
                    // For location messages the message field holds the address as HTML. The
                    // preview picture comes from the coordinates instead.
                    tvMyAddress.text = Html.fromHtml(model.message)

                    val imageBitmap: ImageView = holder.itemView.findViewById(R.id.ivMyImgMsg)
                    getImageBitmap(imageBitmap, model)
                }
            }

        } else if (!isMe) {
            // The sender side follows the own-message side but adds the sender's name and avatar
            // to every message type.
            rlSender.visibility = View.VISIBLE
            rlMyMsg.visibility = View.GONE
            when (model.fileType) {
                0 -> {
                    val llSenderMsg = holder.itemView.findViewById<LinearLayout>(R.id.llSenderMsg)
                    llSenderMsg.visibility = View.VISIBLE
                    val llSenderImage = holder.itemView.findViewById<LinearLayout>(R.id.llSenderImage)
                    llSenderImage.visibility = View.GONE

                    val tvSenderMsgTop = holder.itemView.findViewById<TextView>(R.id.tv_senderMsg)
                    tvSenderMsgTop.tag = model
                    if (model.lang == MyAppSession.locale || model.lang == "und") {
                        tvSenderMsgTop.text = model.message
                    } else {
                        if (model.translatedMessage!!.isEmpty()) {
                            tvSenderMsgTop.text = model.message
                            translateMessage(tvSenderMsgTop, model)
                        } else {
                            tvSenderMsgTop.text = model.translatedMessage
                        }
                    }

                    val tvName = holder.itemView.findViewById<TextView>(R.id.tvName)
                    tvName.text = sender.name

                    val tvSenderMsg = holder.itemView.findViewById<TextView>(R.id.tvSenderMsg)
                    tvSenderMsg.text = model.message

                    val tvSenderTime = holder.itemView.findViewById<TextView>(R.id.tv_SenderTime)
                    tvSenderTime.text = formatedDateTime

                    // The avatar is cropped to 250x250, and the profile drawable is used as its
                    // placeholder.
                    val image: String = AppUtils.setImagePath(sender.profileImage, "UserProfileImg")
                    AppUtils.loadImageCrop(
                        image,
                        holder.itemView.findViewById(R.id.ivSenderImg),
                        R.drawable.profile,
                        250,
                        250
                    )
                    // This repeats the own-side toggle: the original text shows only while
                    // isShowing is true.
                    if (model.isShowing) {
                        holder.itemView.findViewById<TextView>(R.id.tvSenderMsg).visibility = View.VISIBLE
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.tvSenderMsg).visibility = View.GONE
                    }
                }
                1 -> {
                    val llSenderMsg = holder.itemView.findViewById<LinearLayout>(R.id.llSenderMsg)
                    llSenderMsg.visibility = View.GONE
                    val llSenderImage = holder.itemView.findViewById<LinearLayout>(R.id.llSenderImage)
                    llSenderImage.visibility = View.VISIBLE

                    val tvSenderAddress = holder.itemView.findViewById<TextView>(R.id.tvSenderAddress)
                    tvSenderAddress.visibility = View.GONE

                    val tvSenderImgTime = holder.itemView.findViewById<TextView>(R.id.tvSenderImgTime)
                    tvSenderImgTime.text = formatedDateTime

                    holder.itemView.findViewById<TextView>(R.id.tvName).text = sender.name

                    val image: String = AppUtils.setImagePath(sender.profileImage, "UserProfileImg")
                    AppUtils.loadImageCrop(
                        image,
                        holder.itemView.findViewById(R.id.ivSenderImg),
                        R.drawable.profile,
                        250,
                        250
                    )
                    // The sender's avatar and the sent picture are loaded separately: the avatar
                    // is cropped, and the picture is fitted inside 400x500.
                    val imageMsg: String = AppUtils.setImagePath(model.message, "awsImage")
                    AppUtils.loadImageInside(
                        imageMsg,
                        holder.itemView.findViewById(R.id.ivSenderImgMsg),
                        R.drawable.placeholder_rect,
                        400,
                        500
                    )
                }
                4 -> {
                    val llSenderMsg = holder.itemView.findViewById<LinearLayout>(R.id.llSenderMsg)
                    llSenderMsg.visibility = View.GONE
                    val llSenderImage = holder.itemView.findViewById<LinearLayout>(R.id.llSenderImage)
                    llSenderImage.visibility = View.VISIBLE

                    val tvSenderAddress = holder.itemView.findViewById<TextView>(R.id.tvSenderAddress)
                    tvSenderAddress.visibility = View.VISIBLE
                    val tvSenderImgTime = holder.itemView.findViewById<TextView>(R.id.tvSenderImgTime)
                    tvSenderImgTime.text = formatedDateTime

                    val tvName = holder.itemView.findViewById<TextView>(R.id.tvName)
                    tvName.text = sender.name
                    // The address is rendered from HTML, exactly as on the own-message side.
                    tvSenderAddress.text = Html.fromHtml(model.message)

                    val image: String = AppUtils.setImagePath(sender.profileImage, "UserProfileImg")
                    AppUtils.loadImageCrop(
                        image,
                        holder.itemView.findViewById(R.id.ivSenderImg),
                        R.drawable.profile,
                        250,
                        250
                    )

                    val imageBitmap : ImageView = holder.itemView.findViewById(R.id.ivSenderImgMsg)
                    getImageBitmap(imageBitmap, model)
                }
            }

        }
    }

    override fun getItemCount(): Int {
        return chatList.size
    }

    /**
     * The listeners are attached once, when the holder is created. Each one reads chatList at
     * adapterPosition when clicked, so it acts on whatever message the holder is currently bound
     * to.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // A row tap opens a full-screen viewer with the single image for fileType 1, or a map
            // for fileType 4. Text rows ignore the tap.
            view.setOnClickListener {
                val model: Chat = chatList[adapterPosition]
                when (model.fileType) {
                    1 -> {
                        val listImages: MutableList<String> = ArrayList()
                        listImages.add(AppUtils.setImagePath(model.message, "awsImage"))
                        ImageViewer.Builder<String>(currActivity, listImages).show()
                    }
                    4 -> {
                        // Builds a map query from the message coordinates, for example latitude
                        // 39.9 and longitude 116.4 give q=loc:39.9,116.4.
                        val uri =
                            "http://maps.google.com/maps?q=loc:" + model.latitude + "," + model.longitude
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        // Pins the intent to the maps app's activity rather than letting the
                        // system choose a handler.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                        currActivity.startActivity(intent)
                    }
                }
            }

            view.findViewById<RoundedImageView>(R.id.ivSenderImg).setOnClickListener {
                val model: Chat = chatList[adapterPosition]
                // Group chat identifies the profile by parsing the sender's customerId as a Long.
                // Other chats pass the sender's userId.
                ProfileActivity.open(currActivity, if (currActivity is GroupChatActivity) java.lang.Long.parseLong(model.sender?.customerId) else model.sender.userId)
            }

            // The more buttons on both sides open the same options dialog.
            view.findViewById<ImageView>(R.id.ivUserMore).setOnClickListener {
                val model: Chat = chatList[adapterPosition]
                openMoreOptionsDialog()
            }

            view.findViewById<ImageView>(R.id.ivMyMore).setOnClickListener {
                val model: Chat = chatList[adapterPosition]
                openMoreOptionsDialog()
            }

            // Flips whether the original text is shown, rebinds the row, and scrolls to it so the
            // row stays visible after its height changes.
            view.findViewById<ImageView>(R.id.tvTranslateSender).setOnClickListener {
                chatList[adapterPosition].isShowing = !chatList[adapterPosition].isShowing
                notifyItemChanged(adapterPosition)
                // Assumes the item view's direct parent is the RecyclerView.
                val list = view.parent as RecyclerView
                val manager: RecyclerView.LayoutManager? = list.layoutManager
                manager!!.scrollToPosition(adapterPosition)
            }

            view.findViewById<ImageView>(R.id.tvTranslateReceiver).setOnClickListener {
                chatList[adapterPosition].isShowing = !chatList[adapterPosition].isShowing
                notifyItemChanged(adapterPosition)
                val list = view.parent as RecyclerView
                val manager: RecyclerView.LayoutManager? = list.layoutManager
                manager!!.scrollToPosition(adapterPosition)
            }

            // The name label's visibility is fixed per activity type when the holder is created,
            // not on each bind: it shows in Home and group chat and is hidden elsewhere.
            if (currActivity is HomeActivity) {
                view.findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
            } else if (currActivity is GroupChatActivity) {
                view.findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.tvName).visibility = View.GONE
            }
        }

        /**
         * Inflates the options layout into a dialog. Tapping the rlMain area closes it, and Report
         * asks for confirmation before closing it.
         */
        private fun openMoreOptionsDialog() {
            val builder = AlertDialog.Builder(currActivity)
            val view = currActivity.layoutInflater.inflate(R.layout.dialog_chat_option, null, false)
            builder.setView(view)
            dialog = builder.create()
            dialog!!.window!!.attributes.windowAnimations = R.style.DialogSlideAnim
            dialog?.show()

            view.findViewById<RelativeLayout>(R.id.rlMain).setOnClickListener {
                dialog!!.dismiss()
            }

            view.findViewById<LinearLayout>(R.id.llReport).setOnClickListener {
                showAlert()
                dialog!!.dismiss()
            }

            // The window is sized after show(). It fills the screen with a transparent background,
            // so only the inflated layout is visible.
            `dialog`?.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            `dialog`?.window?.setGravity(Gravity.CENTER)
            `dialog`?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }

        /**
         * Yes reports the message at the holder's position at the moment of the click. No only
         * closes the alert.
         */
        private fun showAlert() {
            val dialog = AlertDialog.Builder(currActivity)
            dialog.setTitle(currActivity.getString(R.string.report) + "!")
            dialog.setMessage(currActivity.getString(R.string.report_alert))

            dialog.setPositiveButton(currActivity.getString(R.string.yes)) { dialog, which ->
                reportMessage(chatList[adapterPosition])
            }

            dialog.setNegativeButton(currActivity.getString(R.string.no)) { dialog, which ->
                dialog?.dismiss()
            }
            dialog.show()
        }

        /**
         * The payload depends on the chat type. Group chat sends the group, participant and
         * message ids with the logged-in user id. Other chats send the socket user, the sender's
         * customerId and the message text. Both send lang.
         */
        private fun reportMessage(model: Chat) {
            val jsonObject = JSONObject()
            var method = ""
            if (currActivity is GroupChatActivity) {
                method = "reportGroupMessageSpam"
                jsonObject.put("group_id", model.groupId)
                jsonObject.put("user_id", MyAppPreferences.getInstance(currActivity).userDetails!!.id)
                jsonObject.put("chat_group_user_id", model.groupParticipantId)
                jsonObject.put("message_id", model.groupMessageId)
            } else {
                method = "openChatReportSpam"
                jsonObject.put("user", MyAppSession.socketUserId)
                jsonObject.put("report_to", model.sender!!.customerId)
                jsonObject.put("message", model.message)
            }
            jsonObject.put("lang", model.lang)

            // When the socket is not connected, this only starts a connection and the report is
            // not sent, so the user must report again.
            if (MyAppSession.mSocket?.connected()!!) {
                MyAppSession.mSocket?.emit(method, jsonObject, Ack { args ->
                    try {
                        // Success needs a second ack argument whose string form is exactly "true".
                        // For example, acks of [null, true] or [x, "true"] count, while a single
                        // argument does not.
                        val data = if (args.size > 1) args[1]?.toString() else null
                        if (data != null && data == "true")
                            // The ack callback runs off the main thread, so the dialog is posted
                            // to the UI thread.
                            currActivity.runOnUiThread {
                                reportSuccessDialog(model.message)
                            }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                })
            } else {
                MyAppSession.mSocket?.connect()

            }
        }

        /**
         * Shows the reported message's text as the body of the confirmation.
         */
        private fun reportSuccessDialog(str: String?) {
            val dialog = AlertDialog.Builder(currActivity)
            dialog.setTitle(currActivity.getString(R.string.reported_successfully))
            dialog.setMessage(str)

            dialog.setPositiveButton(currActivity.getString(R.string.ok)) { dialog, which ->
                dialog?.dismiss()
            }

            dialog.show()
        }

    }

    /**
     * Runs on AsyncTask's shared executor and builds a new Translate client for each call. It
     * translates the message into the session locale, and on any failure it falls back to the
     * original text.
     */
    private fun translateMessage(list: TextView, model: Chat) {
        AsyncTask.execute {
            val translate = TranslateOptions.newBuilder().setApiKey("YOUR_TRANSLATE_API_KEY").build().service

            var res: String
            try {
                val translation =
                    translate.translate(model.message, Translate.TranslateOption.targetLanguage(MyAppSession.locale))
                res = translation.translatedText
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Storing the fallback makes translatedMessage non-empty, so later binds stop
                // requesting translation. This does not hold when the original is null or empty,
                // because the fallback is then an empty string.
                res = model.message ?: ""
            }
            // The model, and the view while it is still bound to this message, are updated on the
            // UI thread. The stored row is found by message
            // text and language, so all stored copies of an identical message get the same
            // translation.
            currActivity.runOnUiThread {
                if (list.tag === model) list.text = res
                model.translatedMessage = res

                AppDatabase.getInstance(currActivity).chatMessageDao()
                    .updateMessage(res, model.message ?: "", model.lang)
            }
        }
    }

    /**
     * Builds a static map image request centred on the message coordinates at zoom 13 and 600x400,
     * with a red marker labelled by the message's first character. A message of "Beijing" gives
     * label B, and a null message gives "A". The image is then cropped to 250x250.
     */
    private fun getImageBitmap(imageBitmap: ImageView, model: Chat) {
        val charAt = if (model.message != null) model.message!![0] else "A"
        val imageUrl =
            "https://maps.googleapis.com/maps/api/staticmap?center=" + model.latitude + "," + model.longitude + "&zoom=13&size=600x400&maptype=roadmap" +
                    "&markers=color:red%7Clabel:" + charAt + "%7C" + model.latitude + "," + model.longitude + "&key=" + currActivity.getString(R.string.google_maps_key)
        AppUtils.loadImageCrop(imageUrl, imageBitmap, R.drawable.placeholder_rect, 250, 250)
    }
}
