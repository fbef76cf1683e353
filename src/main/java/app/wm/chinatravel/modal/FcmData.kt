/*
 * Holds a record of user, device and sound settings as Serializable data; each field is a private
 * val that defaults to null and has no accessor, so other classes cannot read it.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class FcmData : Serializable {
    private val id: String? = null
    private val user_id: String? = null
    private val fcm_id: String? = null
    private val created_at: String? = null
    private val updated_at: String? = null
    private val device_id: String? = null
    private val device_type: String? = null
    private val locale: String? = null
    private val app_sound: String? = null
    private val sound_key: String? = null
    private val vibrate: String? = null
}
