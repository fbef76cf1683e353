package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Notification {
    @Expose
    @SerializedName("image")
    var image: String? = null

    /**
     * HTML markup.
     */
    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("created_at")
    var createdAt: String? = null

    @Expose
    @SerializedName("notification_type")
    var notificationType: Int = 0

    /**
     * A feed id, or a user or group id as a number, depending on notificationType.
     */
    @Expose
    @SerializedName("value")
    var value: String? = null
}
