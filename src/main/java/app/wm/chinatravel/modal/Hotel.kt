package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * Counts arrive as strings. total_likes must hold an integer, because the like and unlike
 * handlers parse it and write it back as a string.
 */
class Hotel : Serializable {
    var id: Int = 0
    var name: String? = null
    var address: String? = null
    var hotel_rating: String? = null
    var average_rating: String? = null
    var total_likes: String? = null
    var total_reviews: String? = null
    var total_visits: String? = null
    /**
     * Must be numeric: the list row calls toDouble() on it.
     */
    var fee: String? = null
    var currency: String? = null
    var check_in_time: String? = null
    var check_out_time: String? = null
    var description: String? = null
    var email: String? = null
    var phone_number: String? = null

    /**
     * "0" means not liked. The JVM setter is renamed because Kotlin would otherwise name it
     * set_liked, which clashes with the function below.
     */
    @set:JvmName("setIsLikedValue")
    var is_liked: String? = null

    var is_reviewed: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var images: ArrayList<String> = ArrayList()
    var amenities: List<Amenities>? = null

    fun set_liked(value: String?) {
        is_liked = value
    }
}
