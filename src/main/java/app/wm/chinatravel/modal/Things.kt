package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * A theme park. Unlike the other listings, its counts use the keys likes, reviews and visits.
 */
class Things : Serializable {
    var id: Int = 0
    var name: String? = null
    var address: String? = null
    var file: String? = null
    /**
     * Parsed as an integer by the like and unlike handlers.
     */
    var likes: String? = null
    var rating: String? = null
    var reviews: String? = null
    var visits: String? = null
    var is_liked: String? = null
    var is_reviewed: Int = 0
    var description: String? = null
    var email: String? = null
    var phone_number: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var business_days: List<BusinessDays>? = null
}
