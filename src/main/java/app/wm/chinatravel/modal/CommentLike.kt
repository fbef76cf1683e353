/*
 * One like record parsed by Gson, linking a user's numeric id to the liked item.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CommentLike {
    @Expose
    @SerializedName("user_id")
    var userId: Long = 0

    /**
     * The id of the liked comment.
     */
    @Expose
    @SerializedName("likeable_id")
    var likeableId: String? = null
}
