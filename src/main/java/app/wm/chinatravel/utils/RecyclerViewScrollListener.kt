package app.wm.chinatravel.utils

/**
 * Called by an adapter when its last row is bound, so the host can load the next page.
 */
interface RecyclerViewScrollListener {
    fun onLoadMore()
}
