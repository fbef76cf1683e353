/*
 * Holds a user profile received in server JSON and cached in the Friends table. customerId is the
 * key, so a second insert with the same id replaces the row. isSelected and isParticipant are
 * @Ignore, so they are false on every profile loaded from the database.
 */
package app.wm.chinatravel.database.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Entity(tableName = "Friends")
class Friends : Serializable {
    /**
     * Filled from customer_id or _id. Room does not generate this key, so the caller must supply
     * it, and getUser looks rows up by it.
     */
    @PrimaryKey(autoGenerate = false)
    @SerializedName(value = "customer_id", alternate = ["_id"])
    @Expose
    var customerId: String = ""

    @SerializedName(value = "user_id", alternate = ["ref_user_id"])
    @Expose
    var userId: Long = 0

    @Expose
    @SerializedName("id")
    var id: Long = 0

    @Expose
    @SerializedName("from_user_id")
    var fromUserId: Long = 0

    @Expose
    @SerializedName("to_user_id")
    var toUserId: Long = 0

    @Expose
    @SerializedName("status")
    var status: Int = 0

    @Expose
    @SerializedName("name")
    var name: String = ""

    @Expose
    @SerializedName("is_admin")
    var isAdmin: Int = 0

    @Expose
    @SerializedName("is_group_creator")
    var isGroupCreator: Int = 0

    @Expose
    @SerializedName("is_following")
    var isFollowing: Long = 0

    @Expose
    @SerializedName("profile_image")
    var profileImage: String? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String = ""

    /**
     * This is not a column, so only the in-memory object holds it.
     */
    @Ignore
    var isSelected: Boolean = false

    @Ignore
    var isParticipant: Boolean = false


}
