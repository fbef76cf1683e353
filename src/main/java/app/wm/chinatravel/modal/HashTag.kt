/*
 * A hashtag as parsed by Gson, with its id and the tag text shown to users.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HashTag {
    /**
     * Gson accepts either "_id" or "id".
     */
    @Expose
    @SerializedName("_id", alternate = ["id"])
    var id: String? = null

    /**
     * The tag text comes from "tag_name" and is null when the key is missing.
     */
    @Expose
    @SerializedName("tag_name")
    var tagName: String? = null
}
