/*
 * Holds one chat message that Gson maps to and from JSON, with each @Expose field tied to a
 * snake_case key. Most fields are strings and three are integers. Because the class is
 * Serializable, a whole message can also pass through Java serialization.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class NewChat : Serializable {
    /**
     * When reading, either "_id" or "id" fills this field. When writing, Gson uses only "_id",
     * because alternate names apply to deserialization only.
     */
    @Expose
    @SerializedName("_id", alternate = ["id"])
    var id = ""

    /**
     * Read from "sender_id" or "user_id". If a payload has both keys, the one that comes later in
     * the JSON wins.
     */
    @Expose
    @SerializedName("sender_id", alternate = ["user_id"])
    var senderId = ""

    @Expose
    @SerializedName("message")
    var message = ""

    @Expose
    @SerializedName("sender_country_id")
    var sender_country_id = ""

    @Expose
    @SerializedName("chat_group_user_id")
    var chatGroupUserId = ""

    @Expose
    @SerializedName("lang")
    var lang  = ""

    @Expose
    @SerializedName("attachment_file")
    var attachmentFile  = ""

    @Expose
    @SerializedName("is_attachment")
    var isAttachment  = ""

    @Expose
    @SerializedName("parent_id")
    var parentId = ""

    @Expose
    @SerializedName("parent_message")
    var parentMessage = ""

    @Expose
    @SerializedName("created_at")
    var createdAt = ""

    @Expose
    @SerializedName("sender_name")
    var senderName = ""

    @Expose
    @SerializedName("sender_image")
    var senderImage = ""

    @Expose
    @SerializedName("latitude")
    var latitude = ""

    @Expose
    @SerializedName("longitude")
    var longitude = ""

    @Expose
    @SerializedName("chat_group_id")
    var groupId = ""

    @Expose
    @SerializedName("is_read")
    var isRead = ""

    @Expose
    @SerializedName("file_type")
    var fileType = 0

    @Expose
    @SerializedName("read")
    var read = 0

    @Expose
    @SerializedName("total_spam_reports")
    var totalSpamReports = 0

    var isShowing: Boolean = false

    var translatedMessage: String = ""


}
