/*
 * Describes one media item of a post. The Gson-mapped fields carry the remote id, media, type and
 * thumbnail, while file and thumb hold local files.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.File
import java.io.Serializable

class PostMedia : Serializable {

    @Expose
    @SerializedName("_id")
    var id = ""

    @Expose
    @SerializedName("media")
    var media: String? = null

    @Expose
    @SerializedName("media_type")
    var mediaType = 0

    @Expose
    @SerializedName("media_thumb")
    var mediaThumb: String? = null

    var file: File? = null

    var thumb: File? = null
}
