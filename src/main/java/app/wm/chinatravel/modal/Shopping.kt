package app.wm.chinatravel.modal

import java.io.Serializable

/**
 * Only used as a list element type; no member is read.
 */
class Shopping : Serializable
