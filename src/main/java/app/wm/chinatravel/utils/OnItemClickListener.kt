package app.wm.chinatravel.utils

/**
 * Tap on an adapter row, by its position.
 */
interface OnItemClickListener {
    fun onItemClicked(position: Int)
}
