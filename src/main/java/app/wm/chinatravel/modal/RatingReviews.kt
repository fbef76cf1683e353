package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * A review row, parsed by Gson and handed to AdapterRatingReviews. No member is read in the
 * tree yet.
 */
class RatingReviews : Serializable
