/*
 * A news article as parsed by Gson, Serializable so it can be stored whole. The counters and
 * isLiked are Ints with defaults, so missing keys read as 0 instead of null.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class News : Serializable {
    @Expose
    @SerializedName("id")
    var id: Int = 0

    @Expose
    @SerializedName("title")
    var title: String? = null

    @Expose
    @SerializedName("published_by")
    var publishedBy: String? = null

    @Expose
    @SerializedName("description")
    var description: String? = null

    @Expose
    @SerializedName("file")
    var file: String? = null

    /**
     * This is the raw server date string. It is not parsed here.
     */
    @Expose
    @SerializedName("created_at")
    var createdAt: String? = null

    /**
     * The category names are null when the key is missing.
     */
    @Expose
    @SerializedName("categories")
    var categories: List<String>? = null

    /**
     * 0 means not liked; any other value counts as liked.
     */
    @Expose
    @SerializedName("is_liked")
    var isLiked: Int = 0

    /**
     * The number of likes, 0 when the key is absent.
     */
    @Expose
    @SerializedName("total_likes")
    var totalLikes: Int = 0

    @Expose
    @SerializedName("total_shares")
    var totalShares: Int = 0

    @Expose
    @SerializedName("total_comments")
    var totalComments: Int = 0
}
