/*
 * Serializable record of one day with its opening and closing times, all stored as nullable
 * strings.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class BusinessDays : Serializable {
    var day: String? = null
    var open_time: String? = null
    var close_time: String? = null
}
