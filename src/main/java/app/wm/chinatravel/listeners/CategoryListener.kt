/*
 * Callback through which an implementer receives the list of chosen category tag ids.
 */
package app.wm.chinatravel.listeners

interface CategoryListener {
    fun selectedCategory(tagId:ArrayList<Int>)
}
