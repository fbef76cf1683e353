package app.wm.chinatravel.fragments

/**
 * Top-level function with an empty body; calling it has no effect.
 */
internal fun getIds() {
}

/**
 * File-private and empty, so nothing outside this file can call it.
 */
private fun select(index: Int) {
}
