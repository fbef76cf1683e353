/*
 * Callback handing selected hashtags, which are identified by String values, not numbers.
 */
package app.wm.chinatravel.listeners

interface HashTagListener {
    fun selectedHashTag(hashTagId:ArrayList<String>)
}
