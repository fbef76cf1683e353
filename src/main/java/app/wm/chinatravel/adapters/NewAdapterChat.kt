/*
 * Binds NewChat messages to row_new_chat rows; each row holds both an own-message layout and a
 * received-message layout, and binding shows one of them. On the chosen side, fileType 1 shows an
 * image from the message path, fileType 4 shows the message as HTML in an address line, and every
 * other value shows plain text with an optional translation. The holder attaches its listeners
 * once at creation and builds the options dialog, whose translate item calls translateMessage.
 * That fills translatedMessage on a background thread and redraws the list on the UI thread.
 * Reports go through APIClient, and selectedRepliedPostion highlights one row.
 */
package app.wm.chinatravel.adapters

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.wm.chinatravel.R
import app.wm.chinatravel.activities.GroupChatActivity
import app.wm.chinatravel.fragments.GeneralChatFragment
import app.wm.chinatravel.modal.NewChat
import app.wm.chinatravel.netutils.APIClient
import app.wm.chinatravel.utils.AppUtils
import app.wm.chinatravel.utils.MyAppPreferences
import app.wm.chinatravel.utils.MyAppSession

import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions

import kotlin.jvm.internal.Ref

/**
 * Message bubbles of the general room, the group room and the one-to-one chat (newest at index
 * 0). Own messages are those whose senderId is the signed-in user's id.
 */
class NewAdapterChat(val currActivity: Activity, val chatList: ArrayList<NewChat>, val generalChatFragment: GeneralChatFragment?) : RecyclerView.Adapter<NewAdapterChat.MyViewHolder>() {

    /**
     * Holds the dialog last built by openMoreOptionsDialog; this one field is shared by every row.
     */
    var dialog: AlertDialog? = null
    /**
     * Position of the row drawn with the highlight colour; -1 matches no position, so no row is
     * highlighted.
     */
    var selectedRepliedPostion = -1
    /**
     * Read once when the adapter is built and kept as a string, because senderId is compared as
     * text.
     */
    private val userId = MyAppPreferences.getInstance(currActivity).userDetails?.id.toString()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_new_chat, parent, false))
    }

    override fun getItemCount(): Int {
        return chatList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = chatList[position]
        val v = holder.itemView
        val isMe = model.senderId == userId
        v.findViewById<RelativeLayout>(R.id.rl_MyMsg).visibility = if (isMe) View.VISIBLE else View.GONE
        v.findViewById<RelativeLayout>(R.id.rl_sender).visibility = if (isMe) View.GONE else View.VISIBLE
        // The background is set on every row, not only the highlighted one, so a recycled row
        // drops an old highlight.
        v.setBackgroundColor(if (position == selectedRepliedPostion) Color.parseColor("#33FF9800") else Color.TRANSPARENT)

        // createdAt in the server UTC pattern becomes a readable time; any other value is shown
        // unchanged.
        val time = if (AppUtils.isValidFormat(model.createdAt, AppUtils.serverUTCDateTimeFormat))
            AppUtils.convertDateToHumanTime(currActivity, AppUtils.serverUTCDateTimeFormat.parse(model.createdAt))
        else model.createdAt
        val parent = v.findViewById<TextView>(if (isMe) R.id.tvMyParent else R.id.tvSenderParent)
        // An empty parentMessage hides the quoted line, so only replies show it.
        parent.visibility = if (model.parentMessage.isEmpty()) View.GONE else View.VISIBLE
        parent.text = model.parentMessage

        // Only the received side has a name and an avatar, so own messages skip them.
        if (!isMe) {
            v.findViewById<TextView>(R.id.tvName).text = model.senderName
            AppUtils.loadImageCrop(AppUtils.setImagePath(model.senderImage, "UserProfileImg"), v.findViewById(R.id.ivSenderImg), R.drawable.profile, 250, 250)
        }
        // fileType 1 and 4 both use the image layout; every other value, including 0, is drawn as
        // text.
        val isText = model.fileType != 1 && model.fileType != 4
        v.findViewById<LinearLayout>(if (isMe) R.id.llMyMsg else R.id.llSenderMsg).visibility = if (isText) View.VISIBLE else View.GONE
        v.findViewById<LinearLayout>(if (isMe) R.id.llMyImage else R.id.llSenderImage).visibility = if (isText) View.GONE else View.VISIBLE
        if (isText) {
            // The translation (when there is one) is shown on top; the original below it while
            // isShowing is on.
            v.findViewById<TextView>(if (isMe) R.id.tv_MyMsg else R.id.tv_senderMsg).text =
                if (model.translatedMessage.isEmpty()) model.message else model.translatedMessage
            val original = v.findViewById<TextView>(if (isMe) R.id.tvReceiverMsg else R.id.tvSenderMsg)
            original.text = model.message
            // The original shows only while isShowing is set and a translation exists, so an
            // untranslated message never appears twice.
            original.visibility = if (model.isShowing && model.translatedMessage.isNotEmpty()) View.VISIBLE else View.GONE
            v.findViewById<TextView>(if (isMe) R.id.tv_MyMsgTime else R.id.tv_SenderTime).text = time
        } else {
            val image = v.findViewById<ImageView>(if (isMe) R.id.ivMyImgMsg else R.id.ivSenderImgMsg)
            val address = v.findViewById<TextView>(if (isMe) R.id.tvMyAddress else R.id.tvSenderAddress)
            v.findViewById<TextView>(if (isMe) R.id.tvMyImgTime else R.id.tvSenderImgTime).text = time
            if (model.fileType == 1) {
                address.visibility = View.GONE
                // For fileType 1 the message is an image path, loaded to fit inside 400 by 500
                // over a rectangular placeholder.
                AppUtils.loadImageInside(AppUtils.setImagePath(model.message, "awsImage"), image, R.drawable.placeholder_rect, 400, 500)
            } else {
                address.visibility = View.VISIBLE
                // The remaining non-text type, 4, puts the message in the address line as HTML and
                // leaves the placeholder as the image.
                address.text = Html.fromHtml(model.message)
                image.setImageResource(R.drawable.placeholder_rect)
            }
        }
    }

    /**
     * Translates a message into the app's language through the translation service, keeps the
     * result on the model and shows it with the original below.
     */
    fun translateMessage(model: NewChat) {
        // The service call runs off the UI thread, and the model is changed only inside
        // runOnUiThread, so the list is modified on one thread.
        AsyncTask.execute {
            val res: String? = try {
                // The target language is MyAppSession.locale as read at call time; any exception
                // while building or calling the service is printed and gives null.
                TranslateOptions.newBuilder().setApiKey("YOUR_TRANSLATE_API_KEY").setHost(currActivity.getString(R.string.translate_host)).build().service
                    .translate(model.message, Translate.TranslateOption.targetLanguage(MyAppSession.locale)).translatedText
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
            currActivity.runOnUiThread {
                // On failure nothing changes and the user sees no error.
                if (res == null) return@runOnUiThread
                model.translatedMessage = res
                model.isShowing = true
                // The whole list is redrawn because the position of this model is not tracked
                // here.
                notifyDataSetChanged()
            }
        }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Gives the enclosing adapter to code that holds only this holder, such as the listeners
         * given this below.
         */
        val adapter = this@NewAdapterChat

        init {
            // Listeners are attached once per holder rather than on every bind, and each one
            // receives the holder rather than a model.
            view.setOnClickListener(ChatItemClickListener(this))
            view.findViewById<ImageView>(R.id.ivSenderImg).setOnClickListener(SenderProfileClickListener(this))
            view.findViewById<ImageView>(R.id.ivUserMore).setOnClickListener(MoreOptionsLookupClickListener(this))
            view.findViewById<ImageView>(R.id.ivMyMore).setOnClickListener(OpenMoreOptionsClickListener(this))
            view.findViewById<ImageView>(R.id.tvTranslateSender).setOnClickListener(ToggleShowingClickListener(this, view))
            view.findViewById<ImageView>(R.id.tvTranslateReceiver).setOnClickListener(ToggleShowingAltClickListener(this, view))
            view.findViewById<TextView>(R.id.tvMyParent).setOnClickListener(ScrollToParentClickListener(this))
            view.findViewById<TextView>(R.id.tvSenderParent).setOnClickListener(ScrollToReplyClickListener(this))
            // The sender's name is shown in the rooms with many people.
            view.findViewById<TextView>(R.id.tvName).visibility = if (generalChatFragment != null || currActivity is GroupChatActivity) View.VISIBLE else View.GONE
        }

        /**
         * Builds a fresh full-screen options dialog on every call and stores it in the shared
         * dialog field. The slide-down animation is loaded once and shared by all the closing
         * listeners.
         */
        fun openMoreOptionsDialog() {
            val dialogView = currActivity.layoutInflater.inflate(R.layout.dialog_chat_option, null, false)
            dialog = AlertDialog.Builder(currActivity).setView(dialogView).create()
            dialog!!.window!!.attributes.windowAnimations = R.style.DialogSlideAnim
            // An ObjectRef lets every listener built below hold the same animation instance.
            val downAnim = Ref.ObjectRef<Animation>()
            downAnim.element = AnimationUtils.loadAnimation(currActivity, R.anim.slide_out_down)
            dialogView.findViewById<View>(R.id.rlMain).setOnClickListener(DismissAnimClickListener(this, dialogView, downAnim))
            dialogView.findViewById<View>(R.id.llCancel).setOnClickListener(DismissAnimClickListener(this, dialogView, downAnim))
            dialogView.findViewById<View>(R.id.llReply).setOnClickListener(ReplyOptionClickListener(this, dialogView, downAnim))
            dialogView.findViewById<View>(R.id.llCopy).setOnClickListener(CopyMessageClickListener(this, dialogView, downAnim))
            dialogView.findViewById<View>(R.id.llReport).setOnClickListener(ShowAlertDismissClickListener(this, dialogView, downAnim))
            // Only others' text messages in the rooms can be reported or translated.
            val model = chatList[adapterPosition]
            // For example, another user's message in a group room shows Report, while any message
            // in a one-to-one chat hides it.
            dialogView.findViewById<View>(R.id.llReport).visibility = if (model.senderId != userId && currActivity !is app.wm.chinatravel.activities.RecentChatActivity) View.VISIBLE else View.GONE
            // The dialog closes right away, and the translation finishes later inside
            // translateMessage.
            dialogView.findViewById<View>(R.id.llTranslate).setOnClickListener {
                translateMessage(model)
                dialog!!.dismiss()
            }
            // The size, gravity and background are applied after show(), making the shown window
            // fill the screen over a transparent background.
            dialog!!.show()
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog!!.window!!.setGravity(Gravity.CENTER)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        fun showAlert() {
            AlertDialog.Builder(currActivity)
                .setTitle(currActivity.getString(R.string.report) + "!")
                .setMessage(currActivity.getString(R.string.report_alert))
                .setPositiveButton(currActivity.getString(R.string.yes), ShowChatAlertClickListener(this))
                .setNegativeButton(currActivity.getString(R.string.no), ReportSuccessDialogClickListener)
                .show()
        }

        fun reportMessage(model: NewChat) {
            // The session's device id is refreshed from ANDROID_ID before each report so the
            // request carries this device's id.
            MyAppSession.deviceId = Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID)
            val call = APIClient.getClientV2().reportMessage(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType, model.id, model.message)
            APIClient.getResponse(call, currActivity, null, true, ReportMessageResponse(this, model))
        }

        fun reportMessageGroupMessage(model: NewChat) {
            // Only for group screens: the cast throws ClassCastException on any other activity.
            // The participant and group ids are sent as strings.
            val group = currActivity as GroupChatActivity
            MyAppSession.deviceId = Settings.Secure.getString(currActivity.contentResolver, Settings.Secure.ANDROID_ID)
            val call = APIClient.getClientV2().reportGroupMessage(MyAppSession.locale, MyAppSession.deviceId, MyAppSession.deviceType,
                model.id, model.message, group.groupParticipantId.toString(), group.groupId.toString())
            APIClient.getResponse(call, currActivity, null, true, ReportGroupMessageResponse(this, model))
        }

        fun reportSuccessDialog(str: String?) {
            AlertDialog.Builder(currActivity)
                .setTitle(currActivity.getString(R.string.reported_successfully))
                .setMessage(str)
                .setPositiveButton(currActivity.getString(R.string.ok), ReportSuccessDialogListener)
                .show()
        }
    }
}
