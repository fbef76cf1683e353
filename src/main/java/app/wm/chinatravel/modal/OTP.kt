/*
 * Holds a message and a code as nullable strings, neither mapped by Gson annotations.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class OTP : Serializable {

    var MessageIs: String? = null

    var Code: String? = null
}
