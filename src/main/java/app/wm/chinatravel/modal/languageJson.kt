/*
 * Holds a mutable list of language entries named lang, starting empty.
 */
package app.wm.chinatravel.modal

class languageJson {
    var lang = ArrayList<language>()
}
