/*
 * Callback handing selected friend ids, held as Long values like follower ids.
 */
package app.wm.chinatravel.listeners

interface FriendListener {
    fun selectedFriend(friendId:ArrayList<Long>)
}
