/*
 * Gson-mapped user account record that is Serializable for storage or hand-off. It combines
 * profile data and counters for followers, following, friends and friend requests. It also holds a
 * token string, several yes/no states kept as Int flags, and a nested FcmData object. Every field
 * has a non-null default except profileImage.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DlilUser : Serializable {
    @SerializedName("name")
    @Expose
    var name: String = ""

    @SerializedName("gender")
    @Expose
    var gender: String = ""

    @SerializedName("email")
    @Expose
    var email: String = ""

    /**
     * dialCode is a String here while Country.dialCode is an Int, so converting between the two
     * needs parsing.
     */
    @SerializedName("dial_code")
    @Expose
    var dialCode: String = ""

    @SerializedName("mobile")
    @Expose
    var mobile: String = ""

    @SerializedName("nationality")
    @Expose
    var nationality: String = ""

    @SerializedName("account_type")
    @Expose
    var accountType: Int = 0

    /**
     * Because profileImage is typed Any?, Gson fills it with whatever JSON type arrives, such as a
     * string, map, list or number. Callers must check the runtime type before using it.
     */
    @SerializedName("profile_image")
    @Expose
    var profileImage: Any? = null

    @SerializedName("country_id")
    @Expose
    var countryId: Int = 0

    @SerializedName("status")
    @Expose
    var status: Int = 0

    /**
     * This flag and the verification and spam fields below are Ints rather than Booleans, so each
     * one is read by comparing numbers.
     */
    @SerializedName("is_interested_categories_added")
    @Expose
    var isInterestedCategoriesAdded: Int = 0

    @SerializedName("created_at")
    @Expose
    var createdAt: String = ""

    @SerializedName("updated_at")
    @Expose
    var updatedAt: String = ""

    @SerializedName("total_followers")
    @Expose
    var totalFollowers: Int = 0

    @SerializedName("total_following")
    @Expose
    var totalFollowing: Int = 0

    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("token")
    @Expose
    var token: String = ""

    @SerializedName("user_type_id")
    @Expose
    var userTypeId: Int = 0


    @SerializedName("is_mobile_verified")
    @Expose
    var isMobileVerified: Int = 0

    @SerializedName("total_friends")
    @Expose
    var totalFriends: Int = 0

    @SerializedName("total_friends_requests")
    @Expose
    var totalFriendsRequests: Int = 0


    @SerializedName("general_chat_spam_reported")
    @Expose
    var generalChatSpamReported: Int = 0

    @SerializedName("general_chat_spam_report_received")
    @Expose
    var generalChatSpamReportReceived: Int = 0

    /**
     * fcmData starts as a new FcmData, so it is non-null before parsing; if the JSON omits the
     * key, this default object remains.
     */
    @SerializedName("fcmData")
    @Expose
    var fcmData = FcmData()

}
