/*
 * Groups id lists for tags, feed likes, shares, reports, comment likes and followed users as
 * Serializable data mapped from JSON keys.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class FeedActions : Serializable {
    /**
     * Tag ids are Int and following ids are Long, while the other lists hold string ids.
     */
    @Expose
    @SerializedName("tags")
    var tags: List<Int>?=null
    @Expose
    @SerializedName("feedLikes")
    var feedLikes: List<String>?=null
    @Expose
    @SerializedName("feedShares")
    var feedShares: List<String>?=null
    @Expose
    @SerializedName("feedReports")
    var feedReports: List<String>?=null
    @Expose
    @SerializedName("feedCommentsLikes")
    var feedCommentsLikes: List<String>?=null
    @Expose
    @SerializedName("following")
    var following: List<Long>?=null

}
