/*
 * Serializable city record that mixes JSON-bound fields with plain fields. The fields that carry
 * @SerializedName and @Expose map to the listed JSON keys. The later fields carry neither
 * annotation, so whether Gson fills them depends on how the Gson instance is built.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class City : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("city_name")
    @Expose
    var cityName: String? = null

    @SerializedName("cover_image")
    @Expose
    var coverImage: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("new_image")
    @Expose
    var newImage: String? = null

    @SerializedName("latitude")
    @Expose
    var latitude: Double = 0.0

    @SerializedName("longitude")
    @Expose
    var longitude: Double = 0.0

    /**
     * These counters default to 0 whenever the key is absent.
     */
    @SerializedName("total_posts")
    @Expose
    var totalPosts: Int = 0

    @SerializedName("visits")
    @Expose
    var visits: Int = 0

    @SerializedName("likes")
    @Expose
    var likes: Int = 0

    @SerializedName("shares")
    @Expose
    var shares: Int = 0

    /**
     * This like flag is an Int rather than a Boolean, so the JSON must send a number here.
     */
    @SerializedName("is_liked")
    @Expose
    var isLiked: Int = 0

    @SerializedName("total_friend_visits")
    @Expose
    var totalFriendVisits: Int = 0

    /**
     * These fields have no JSON annotations and keep their defaults unless other code assigns
     * them.
     */
    var country_name: String = ""
    var temperature: Int = 0
    var weatherIcon: String = ""

    /**
     * Contact and embassy fields sit on the same class, so one City object can also carry a
     * place's contact details.
     */
    var name: String = ""
    var description: String = ""
    var address: String = ""
    var phone_number: String = ""
    var email: String = ""
    var embassy_address: String = ""
    var embassy_phone_number: String = ""
    var embassy_email: String = ""
}
