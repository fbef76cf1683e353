package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * company_type and type both start as the constructor argument but can diverge once either is
 * reassigned.
 */
class CompanyType(type: String) : Serializable {
    var company_type: String = ""
    var type: String = type

    init {
        company_type = type
    }


}
