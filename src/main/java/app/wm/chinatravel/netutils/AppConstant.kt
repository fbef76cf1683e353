/*
 * Groups the company type codes in a companion object, so they are read as AppConstant members
 * without creating an instance.
 */
package app.wm.chinatravel.netutils

class AppConstant {

    companion object {
        val COMPANY_TYPE_CUSTOM_CLEARANCE = "custom_clearance"
        val COMPANY_TYPE_SHIPPING_COMPANY = "shipping_company"
        val COMPANY_TYPE_CHINESE_COMPANY = "chinese_company"
        val COMPANY_TYPE_TOURIST_OFFICE = "tourist_office"
    }
}
