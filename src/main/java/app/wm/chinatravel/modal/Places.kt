package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * imagePath and attributeType are set locally after parsing; image is appended to imagePath to
 * build the image URL.
 */
class Places : Serializable {
    var id: String? = null
    var name: String? = null
    var address: String? = null
    var image: String? = null
    var imagePath: String? = null
    var attributeType: String? = null
}
