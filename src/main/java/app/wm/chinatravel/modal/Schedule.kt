/*
 * A single slot with a date and start and end times, kept as raw strings.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class Schedule : Serializable {
    var date: String? = null
    var start_time: String? = null
    var end_time: String? = null
}
