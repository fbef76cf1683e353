/*
 * A Serializable holder for an amenity's name and image, both nullable.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class Amenities : Serializable {
    var name: String? = null
    var image: String? = null
}
