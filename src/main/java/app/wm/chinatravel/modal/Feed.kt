/*
 * Represents one feed post as Serializable data that Gson maps from JSON through the
 * @SerializedName keys: post text and media, travel and check-in places, counters and tagged
 * friends. Fields marked @Expose take part when Gson is built to exclude fields without that
 * annotation. The unannotated ones (the translation flag and text, the reported and liked flags,
 * and the map file) are then left out of the JSON and keep their defaults when a post is parsed.
 */
package app.wm.chinatravel.modal

import app.wm.chinatravel.database.entities.Friends

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.File
import java.io.Serializable

class Feed : Serializable {
    @Expose
    @SerializedName("tags_ids")
    var tagsIds: List<TagsModel>? = null
    var isTransalated: Int = 0

    @Expose
    @SerializedName("tag_friend_ids")
    var tagFriendIds: List<Long>? = null
    @Expose
    @SerializedName("traveling_to_attribute_id")
    var travelingToAttributeId: String? = null
    /**
     * Read from the "_id" key rather than "id"; it defaults to an empty string when the key is
     * absent.
     */
    @Expose
    @SerializedName("_id")
    var id: String = ""
    @Expose
    @SerializedName("posted_by")
    var postedBy: String? = null
    @Expose
    @SerializedName("posted_image")
    var postedImage: String? = null
    @Expose
    @SerializedName("publish_date")
    var publishDate: String? = null
    @Expose
    @SerializedName("description")
    var description: String? = null
    @Expose
    @SerializedName("map_image")
    var mapImage: String? = null
    @Expose
    @SerializedName("locale")
    var locale: String? = null
    /**
     * Unlike the nullable traveling-to id, the check-in and traveling-from attribute ids default
     * to empty strings, so a missing key yields "" rather than null.
     */
    @Expose
    @SerializedName("check_in_attribute_id")
    var checkInAttributeId: String = ""
    @Expose
    @SerializedName("traveling_from_attribute_id")
    var travelingFromAttributeId: String = ""
    @Expose
    @SerializedName("traveling_from_attribute")
    var travelingFromAttribute: String? = null
    @Expose
    @SerializedName("traveling_to_attribute")
    var travelingToAttribute: String? = null
    @Expose
    @SerializedName("check_in_attribute")
    var checkInAttribute: String? = null
    @Expose
    @SerializedName("country_id")
    var countryId: String? = null
    @Expose
    @SerializedName("city_id")
    var cityId: String? = null
    @Expose
    @SerializedName("user_id")
    var userId: Long = 0
    @Expose
    @SerializedName("total_comments")
    var totalComments: Int = 0
    @Expose
    @SerializedName("total_shares")
    var totalShares: Int = 0
    @Expose
    @SerializedName("total_likes")
    var totalLikes: Int = 0

    /**
     * Each place is nullable, so a post may carry any mix of traveling-to, traveling-from and
     * check-in places.
     */
    @Expose
    @SerializedName("traveling_to")
    var travelingTo: Places? = null
    @Expose
    @SerializedName("traveling_from")
    var travelingFrom: Places? = null
    @Expose
    @SerializedName("check_in")
    var checkIn: Places? = null

    @Expose
    @SerializedName("gallery")
    var gallery: List<PostMedia>? = null

    /**
     * Nullable yet defaulting to "", so an absent key gives an empty string.
     */
    @Expose
    @SerializedName("city")
    var city: String? = ""
    @Expose
    @SerializedName("country")
    var country: String? = ""
    var isReported: Boolean = false
    var isLiked: Boolean = false
    @Expose
    @SerializedName("message_locale")
    var message_locale: String? = null
    var transalateMessage="";
    var mapFile: File? = null
        set(mapFile) {
            field = mapFile
        }
    @Expose
    @SerializedName("taggedFriends")
    var taggedFriends: List<Friends>? = null
}
