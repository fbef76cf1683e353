/*
 * Declares the callback that hands back a list of Chat entities.
 */
package app.wm.chinatravel.database.listener

import app.wm.chinatravel.database.entities.Chat

interface RetrieveChatListener {
    fun onResponse(chatList: ArrayList<Chat>)
}
