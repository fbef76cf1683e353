package app.wm.chinatravel.fragments

/**
 * This top-level function is separate from Fragment_Trains' private getIds.
 */
internal fun getIds() {
}

private fun select(i: Int) {
}
