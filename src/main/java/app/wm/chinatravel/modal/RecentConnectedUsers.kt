/*
 * Holds one row of a recent-conversation list as Gson maps it. The row has the other user's id,
 * name and image, the last message and its body, an unread count, and sender and receiver as
 * Friends records.
 */
package app.wm.chinatravel.modal

import app.wm.chinatravel.database.entities.Friends

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class RecentConnectedUsers : Serializable {
    @Expose
    @SerializedName("id")
    var id = ""

    @Expose
    @SerializedName("name")
    var name = ""

    @Expose
    @SerializedName("profile_image")
    var profileImage = ""

    /**
     * Starts as an empty NewChat rather than null.
     */
    @Expose
    @SerializedName("message")
    var message = NewChat()

    @Expose
    @SerializedName("body")
    var body: ChatBody?=null

    @Expose
    @SerializedName("unread_count")
    var unreadCount = 0

    @Expose
    @SerializedName("sender")
    var sender: Friends? = null

    @Expose
    @SerializedName("receiver")
    var receiver: Friends? = null

    /**
     * Not exposed to Gson, so it is set locally.
     */
    var isOnline = false
}
