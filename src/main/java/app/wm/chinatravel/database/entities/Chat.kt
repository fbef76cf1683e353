/*
 * Models one chat message, which serves both as the Gson model for server JSON and as a Room row.
 * Fields with @SerializedName take their JSON keys, and some also accept an alternate key. rowId,
 * userId, senderId, receiverId, isShowing and translatedMessage have no @SerializedName. sender,
 * receiver and participants are @Ignore, so they are not stored, and the DAO matches on senderId
 * and receiverId instead.
 */
package app.wm.chinatravel.database.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Entity
class Chat : Serializable {
    /**
     * Read from group_id or chat_group_id. It stays 0 when neither key is present, and
     * retrieveGroupChat matches on this value.
     */
    @SerializedName(value = "group_id", alternate = ["chat_group_id"])
    @Expose
    var groupId: Long = 0

    @Expose
    @SerializedName("chat_group_user_id")
    var groupParticipantId: Long = 0

    /**
     * Starts at 0. The DAO sets it to 1 when a chat is read and counts any other value as unread.
     */
    @Expose
    @SerializedName("is_read")
    var read: Int = 0

    @Expose
    @SerializedName("id")
    var groupMessageId: Long = 0

    @Expose
    @SerializedName("name")
    var name: String = ""

    /**
     * Leave it at 0 for a new message so Room assigns one. The chat lists sort by it.
     */
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0

    /**
     * Every DAO read, count and delete filters on this value, so a row left at 0 only shows up for
     * userId 0.
     */
    var userId: Long = 0

    @Expose
    @SerializedName("file_type")
    var fileType: Int = 0

    @Expose
    @SerializedName("room_id")
    var roomId: String = ""

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("__v")
    var v: Int = 0

    @Expose
    @SerializedName("send_by")
    var sendBy: String = ""

    @Expose
    @SerializedName("_id")
    var messageId: String = ""

    /**
     * Room ignores this field, so after a database load it holds a fresh empty Friends, not the
     * stored sender.
     */
    @Expose
    @SerializedName("sender")
    @Ignore
    var sender: Friends = Friends()

    @Expose
    @SerializedName("receiver")
    @Ignore
    var receiver: Friends = Friends()

    /**
     * The DAO matches direct chats on this column and receiverId, in either order.
     */
    @ColumnInfo
    var senderId: String = ""

    @ColumnInfo
    var receiverId: String = ""

    @Expose
    @SerializedName("lang")
    var lang: String = ""

    @ColumnInfo
    var isShowing: Boolean = false

    @Expose
    @SerializedName("participants")
    @Ignore
    var participants: MutableList<Long>? = null

    @Expose
    @SerializedName("latitude")
    var latitude: Double = 0.0

    @Expose
    @SerializedName("profile_image")
    var profileImage: String? = null

    @Expose
    @SerializedName("longitude")
    var longitude: Double = 0.0

    @Expose
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    var createdAt: String = ""

    @Expose
    @SerializedName(value = "updated_at", alternate = ["updatedAt"])
    var updatedAt: String = ""

    @Expose
    @SerializedName("group_name")
    var groupName: String? = null

    /**
     * Stays empty until updateMessage sets it for rows with a matching message and lang.
     */
    @ColumnInfo
    var translatedMessage: String = ""


}
