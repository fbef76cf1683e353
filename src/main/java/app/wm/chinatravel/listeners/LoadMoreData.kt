/*
 * Single no-argument callback; the implementer decides what loading more involves.
 */
package app.wm.chinatravel.listeners

interface LoadMoreData {
    fun loadMore()
}
