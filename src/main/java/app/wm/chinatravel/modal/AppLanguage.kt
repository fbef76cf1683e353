/*
 * Plain holder of three nullable strings for a language: its code, name and country.
 */
package app.wm.chinatravel.modal

class AppLanguage {
     var language_code: String? = null
     var language_name: String? = null
     var language_country: String? = null
}
