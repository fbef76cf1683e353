/*
 * Holds one search category's name and id, plus a selection flag.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class SearchCategory : Serializable {
    var name: String = ""
    var id: String = ""
    var isSelected = false
}
