package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * Shared by shopping malls, entertainment hubs, tourist places and business centers.
 * total_likes must hold an integer, because the like and unlike handlers parse it.
 */
class Tours : Serializable {
    var id: Int = 0
    var name: String? = null
    var address: String? = null
    var file: String? = null
    var total_likes: String? = null
    var total_reviews: String? = null
    var average_rating: String? = null
    var total_visits: String? = null

    /**
     * "0" means not liked. The JVM setter is renamed because Kotlin would otherwise name it
     * set_liked, which clashes with the function below.
     */
    @set:JvmName("setIsLikedValue")
    var is_liked: String? = null

    var is_reviewed: Int = 0
    var description: String? = null
    var email: String? = null
    var phone_number: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var business_days: List<BusinessDays>? = null

    fun set_liked(value: String?) {
        is_liked = value
    }
}
