package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Used for feed comments, their replies and news comments. Serializable because comments are
 * passed in intent extras.
 */
class Comments : Serializable {
    /**
     * Gson accepts either "_id" or "id".
     */
    @Expose
    @SerializedName("_id", alternate = ["id"])
    var id: String = ""

    @Expose
    @SerializedName("user_id")
    var userId: Long = 0

    @Expose
    @SerializedName("posted_by")
    var postedBy: String? = null

    @Expose
    @SerializedName("posted_image")
    var postedImage: String? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    /**
     * Also the paging cursor for comment lists.
     */
    @Expose
    @SerializedName("created_at")
    var createdAt: String? = null

    @Expose
    @SerializedName("total_likes")
    var totalLikes: Int = 0

    @Expose
    @SerializedName("total_comments")
    var totalComments: Int = 0

    /**
     * Not mapped from JSON. Set locally from the stored comment likes.
     */
    var isLiked: Boolean = false
}
