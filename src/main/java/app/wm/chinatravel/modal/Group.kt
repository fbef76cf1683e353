/*
 * Describes a chat group as Serializable data mapped from JSON keys, together with per-user
 * fields. It covers role and state flags, participant and admin totals, the last message, creator
 * details and the participant list.
 */
package app.wm.chinatravel.modal

import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.entities.Friends

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Group : Serializable {
    @Expose
    @SerializedName("id")
    var id: Long = 0
    @Expose
    @SerializedName("user_id")
    var userId: Long = 0
    /**
     * The admin, favourite, creator and deleted states are Int flags from the payload, not
     * Booleans.
     */
    @Expose
    @SerializedName("is_admin")
    var isAdmin: Int = 0
    @Expose
    @SerializedName("is_favorite")
    var isFavorite: Int = 0
    @Expose
    @SerializedName("is_group_creator")
    var isGroupCreator: Int = 0
    @Expose
    @SerializedName("is_deleted")
    var isDeleted: Int = 0
    /**
     * Read from "chat_group_user_id", so the property name differs from its JSON key.
     */
    @Expose
    @SerializedName("chat_group_user_id")
    var groupParticipantId: Long = 0
    @Expose
    @SerializedName("total_participants")
    var totalParticipants: Int = 0
    @Expose
    @SerializedName("total_admins")
    var totalAdmins: Int = 0
    @Expose
    @SerializedName("last_message")
    var lastMessage: Chat? = null
    @Expose
    @SerializedName("group_name")
    var groupName: String = ""
    @Expose
    @SerializedName("cover_image")
    var coverImage: String = ""
    @Expose
    @SerializedName("created_by_name")
    var createdByName: String = ""
    @Expose
    @SerializedName("created_at")
    var createdAt: String = ""
    @Expose
    @SerializedName("created_by")
    var  createdBy:Long=0
    /**
     * Defaults to an empty list, so an absent key leaves an empty list.
     */
    @Expose
    @SerializedName("participants")
    var participants:List<Friends> = ArrayList()
}
