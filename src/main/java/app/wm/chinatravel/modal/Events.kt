/*
 * Holds one event's details as a Serializable value object: location coordinates, start and end
 * time strings, engagement counts, attendance values and nested schedule and sponsor lists.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class Events : Serializable {
    var id: Int = 0
    var cover_image: String? = null
    var latitude: Double?=null
    var longitude: Double?=null
    var address: String? = null
    var start_datetime: String? = null
    var end_datetime: String? = null
    var description : String? = null
    /**
     * Likes, comments and shares are kept as strings, unlike the integer attendee counts below.
     */
    var likes : String?=null
    var comments : String?=null
    var shares : String?=null
    var category_name : String? = null
    var fee: String?=null
    var attendee: Int = 0
    var not_sure_attendee:Int = 0
    var is_attending: Int = 0
    var is_liked: String?=null
    var name: String = ""
    var schedules: ArrayList<Schedule>?=null
    var sponsors: ArrayList<Sponsors>?=null
}
