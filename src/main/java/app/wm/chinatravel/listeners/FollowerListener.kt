/*
 * Callback handing selected follower ids, which are Long values rather than Int.
 */
package app.wm.chinatravel.listeners

interface FollowerListener {
    fun selectedFollower(followerId:ArrayList<Long>)
}
