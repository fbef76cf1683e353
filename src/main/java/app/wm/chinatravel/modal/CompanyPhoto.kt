package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * Serializable with no fields, so it carries no data of its own.
 */
class CompanyPhoto : Serializable {
}
