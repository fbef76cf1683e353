/*
 * Gson-mapped chat message holding the text, the creation time and the sender.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ChatBody {

    @SerializedName("message")
    @Expose
    var message: String? = null

    /**
     * Gson reads either createdAt or created_at from the JSON, but always writes createdAt.
     */
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    @Expose
    var createdAt: String = ""

    @SerializedName("send_by")
    @Expose
    var sendBy: String = ""

}
