/*
 * Gson-mapped holder for five storage settings, each bound to an upper-case JSON key spelled the
 * same as the field. It is Serializable, so it can go through Java serialization.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The class has a no-argument constructor, so Gson keeps the empty-string default for any key that
 * is absent from the JSON.
 */
class AwsCdnModel: Serializable {
    @SerializedName("AWS_ACCESS_KEY_ID")
    @Expose
    var AWS_ACCESS_KEY_ID: String = ""

    @SerializedName("AWS_SECRET_ACCESS_KEY")
    @Expose
    var AWS_SECRET_ACCESS_KEY: String = ""

    @SerializedName("AWS_DEFAULT_REGION")
    @Expose
    var AWS_DEFAULT_REGION: String = ""

    @SerializedName("AWS_BUCKET")
    @Expose
    var AWS_BUCKET: String = ""

    @SerializedName("AWS_URL")
    @Expose
    var AWS_URL: String = ""

}
