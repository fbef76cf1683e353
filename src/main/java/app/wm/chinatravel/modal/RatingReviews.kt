package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * A review row, parsed by Gson and handed to AdapterRatingReviews. rating is the posted
 * RatingBar value as text, e.g. "3.5".
 */
class RatingReviews : Serializable {
    var id: Int = 0
    var name: String? = null
    var profile_image: String? = null
    var rating: String? = null
    var title: String? = null
    var comments: String? = null
    var created_at: String? = null
}
