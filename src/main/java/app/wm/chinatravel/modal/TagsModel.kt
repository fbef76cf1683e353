/*
 * Holds one tag record; Gson fills the annotated fields from the JSON keys named in
 * SerializedName, and Serializable lets the whole object be stored or passed as one value.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TagsModel : Serializable {

    @Expose
    @SerializedName("id")
    var id = 0

    @Expose
    @SerializedName("tag_name")
    var tagName: String? = null

    @Expose
    @SerializedName("category_name")
    var categoryName: String? = null

    @Expose
    @SerializedName("permission")
    var permission = 0

    @Expose
    @SerializedName("image")
    var image: String? = null

    @Expose
    @SerializedName("cover_image")
    var coverImage: String? = null

    @Expose
    @SerializedName("template_type")
    var templateType: String? = null

    /**
     * Has no Gson annotations, so a Gson built to exclude unexposed fields leaves it out, and it
     * stays false until set in code.
     */
    var isSelected: Boolean = false

    var service_name: String? = null
}
