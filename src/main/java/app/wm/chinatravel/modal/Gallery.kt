package app.wm.chinatravel.modal

/**
 * type "1" is a photo; any other value is a video with a thumbnail. The media fragments prefix
 * file and thumbnail with their base URLs after parsing.
 */
class Gallery {
    var type: String? = null
    var file: String? = null
    var thumbnail: String? = null
}
