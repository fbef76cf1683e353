/*
 * A sponsor's logo and company name, both nullable strings.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class Sponsors : Serializable {
    var logo: String? = null
    var company_name: String? = null
}
