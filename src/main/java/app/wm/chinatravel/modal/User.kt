/*
 * Holds a user's profile, contact data and follower and friend counts as parsed by Gson through
 * the SerializedName keys. Every property has an initializer, so the class has a no-argument
 * constructor, and keys absent from the JSON keep these defaults. Flags such as isMobileVerified
 * and isFollowed are kept as Int values, not Boolean.
 */
package app.wm.chinatravel.modal

import app.wm.chinatravel.database.entities.Friends

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class User : Serializable {

    @Expose
    @SerializedName("id")
    var id: Long = 0

    @Expose
    @SerializedName("user_type_id")
    var userTypeId: Int = 0

    @Expose
    @SerializedName("country_id")
    var countryId: Int = 0

    @Expose
    @SerializedName("status")
    var status: Int = 0

    @Expose
    @SerializedName("is_interested_categories_added")
    var isInterestedCategoriesAdded: Int = 0

    @Expose
    @SerializedName("profile_image")
    var profileImage: String = ""

    @Expose
    @SerializedName("name")
    var name: String = ""

    @Expose
    @SerializedName("regional_language")
    var regional_language: String = ""

    @Expose
    @SerializedName("gender")
    var gender: String = ""

    @Expose
    @SerializedName("email")
    var email: String = ""

    @Expose
    @SerializedName("dial_code")
    var dialCode: Int = 0

    @Expose
    @SerializedName("mobile")
    var mobile: String = ""

    @Expose
    @SerializedName("nationality")
    var nationality: String = ""

    /**
     * This is the only default that is not zero or empty, so a response without account_type
     * yields 3.
     */
    @Expose
    @SerializedName("account_type")
    var accountType: Int = 3


    @Expose
    @SerializedName("is_mobile_verified")
    var isMobileVerified: Int = 0

    @Expose
    @SerializedName("created_at")
    var createdAt: String = ""

    @Expose
    @SerializedName("updated_at")
    var updatedAt: String = ""

    @Expose
    @SerializedName("currency")
    var currency: String = ""

    @Expose
    @SerializedName("total_followers")
    var totalFollowers: Int = 0

    @Expose
    @SerializedName("total_following")
    var totalFollowing: Int = 0

    @Expose
    @SerializedName("total_friends")
    var totalFriends: Int = 0

    @Expose
    @SerializedName("total_friends_requests")
    var totalFriendsRequests: Int = 0

    /**
     * The nested friendData object is mapped onto the Friends database entity, and this stays null
     * when the key is absent.
     */
    @Expose
    @SerializedName("friendData")
    var friendModel: Friends? = null

    @Expose
    @SerializedName("is_followed")
    var isFollowed: Int = 0

    /**
     * Has neither annotation, so Gson reads it under the key token, and a Gson set to exclude
     * unexposed fields skips it.
     */
    var token: String = ""
}
