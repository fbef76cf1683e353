/*
 * Gson-mapped country record with an id, name, ISO code, dial code, image and nationality.
 */
package app.wm.chinatravel.modal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Country : Serializable {

    @Expose
    @SerializedName("id")
    var id: Int = 0

    /**
     * The name is read from country_name or, as an alternate, from city_name, so city JSON can
     * also be parsed into this class.
     */
    @Expose
    @SerializedName(value = "country_name", alternate = ["city_name"])
    var name: String = ""

    @Expose
    @SerializedName("iso_code")
    var isoCode: String = ""

    /**
     * dialCode is an Int here, unlike the String dialCode in DlilUser, so moving a value between
     * the two needs a conversion.
     */
    @Expose
    @SerializedName("dial_code")
    var dialCode: Int = 0

    @Expose
    @SerializedName("image")
    var image: String = ""

    @Expose
    @SerializedName("nationality")
    var nationality: String = ""

}
