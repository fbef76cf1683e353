/*
 * A restaurant listing held in the raw server key names. Counts and ratings are strings, and the
 * business days and cuisines lists are null when the keys are missing.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class Restaurant : Serializable {
    var id: Int = 0
    var name: String? = null
    var address: String? = null
    var file: String? = null
    /**
     * Parsed as an integer by the like and unlike handlers.
     */
    var total_likes: String? = null
    var total_reviews: String? = null
    var average_rating: String? = null
    var total_visits: String? = null
    var is_liked: String? = null
    var is_reviewed: Int = 0
    var description: String? = null
    var email: String? = null
    var phone_number: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var business_days: List<BusinessDays>? = null
    /**
     * Both the list and its elements may be null.
     */
    var cuisines: List<String?>? = null
}
