/*
 * Declares an empty Serializable type with no fields or behavior.
 */
package app.wm.chinatravel.modal

import java.io.Serializable

class ShippingBanner : Serializable
