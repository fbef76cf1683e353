package app.wm.chinatravel.modal

/**
 * One selectable row in the feed filter screens. Built locally, never parsed from a server reply;
 * the hashtag filters are stored in preferences as JSON.
 */
class Filter {
    var id: Int? = null
    var name: String? = null
    var image: String? = null
    var isSelected: Boolean = false
    var hashTagID: String? = null
}
