/*
 * Holds one language entry as two strings, lang and code, both empty by default.
 */
package app.wm.chinatravel.modal

class language {
    var lang: String = ""
    var code: String = ""
}
