/*
 * Holds a phone contact stored for one local userId, with server fields mapped by Gson. The DAO
 * lists only type 1 rows, splits them by invited, and orders them by the is_friend column that
 * relation is stored in.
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
class UserContacts : Serializable {

    /**
     * 0 means the contact is not yet stored, and Room assigns an id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var userId: Long = 0
    var invited: Int = 0
    var type: Int = 0
    var mobile: String = ""
    var name: String = ""

    /**
     * Stored as is_friend. The contact lists sort by it descending, so 1 comes before 0.
     */
    @ColumnInfo(name = "is_friend")
    @SerializedName("is_friend")
    @Expose
    var relation: Int = 0

    @SerializedName("registered_user_id")
    @Expose
    var registeredUserId: Long = 0

    @SerializedName("profile_image")
    @Expose
    var profileImage: String? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String = ""

    @SerializedName("updated_at")
    @Expose
    var updatedAt: String = ""

    /**
     * Neither this field nor isParticipant is a column, so both are false after every load.
     */
    @Ignore
    var isSelected: Boolean = false

    @Ignore
    var isParticipant: Boolean = false

}
