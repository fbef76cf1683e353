/*
 * Stores and reads chat messages and the Friends profiles shown with them, using Room. Every Chat
 * query except updateMessage filters on userId. Direct chats are matched by the sender and
 * receiver pair, and group chats by groupId. Messages are marked read in bulk, and the unread
 * counts treat any read value other than 1 as unread.
 */
package app.wm.chinatravel.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.entities.Friends

@Dao
interface ChatMessageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(model: Chat?)

    /**
     * The pair is matched in both directions, so (a, b) and (b, a) return the same conversation,
     * in increasing rowId order rather than by createdAt.
     */
    @Query("SELECT * FROM Chat WHERE userId = :userId AND ((senderId = :senderId AND receiverId = :receiverId) OR (senderId = :receiverId AND receiverId = :senderId)) ORDER BY rowId")
    fun retrieveRecentChat(userId: Long, senderId: String, receiverId: String): MutableList<Chat>

    @Query("SELECT * FROM Chat WHERE userId = :userId AND groupId=:groupId ORDER BY rowId")
    fun retrieveGroupChat(userId: Long, groupId: Long): MutableList<Chat>

    /**
     * This is not limited to one user or one conversation. Every row whose message text and lang
     * both equal the arguments gets the same translation, so a repeated text is updated in all its
     * copies at once.
     */
    @Query("UPDATE Chat SET translatedMessage =:translatedMessage WHERE message =:originalMessage AND lang=:lang")
    fun updateMessage(translatedMessage: String, originalMessage: String, lang: String)

    /**
     * Sets read to 1; the unread counts below count every other row (a message arrives with 0).
     */
    @Query("UPDATE Chat SET read = 1 WHERE userId = :userId AND ((senderId = :senderId AND receiverId = :receiverId) OR (senderId = :receiverId AND receiverId = :senderId))")
    fun updateRecentReadMessage(userId: Long, senderId: String, receiverId: String)

    @Query("UPDATE Chat SET read = 1 WHERE userId = :userId AND groupId=:groupId")
    fun updateGroupReadMessage(userId: Long,groupId: Long)

    /**
     * read != 1 counts the default 0 and any value other than 1 from is_read as unread.
     */
    @Query("SELECT count(*) FROM Chat WHERE userId = :userId AND groupId=:groupId AND read != 1")
    fun countGroupUnreadMessage(userId: Long, groupId: Long):Int

    @Query("SELECT count(*) FROM Chat WHERE userId = :userId AND read != 1")
    fun countAllUnreadMessage(userId: Long):Int

    @Query("SELECT count(*) FROM Chat WHERE userId = :userId AND ((senderId = :senderId AND receiverId = :receiverId) OR (senderId = :receiverId AND receiverId = :senderId)) AND read != 1")
    fun countRecentUnreadMessage(userId: Long, senderId: String, receiverId: String):Int

    /**
     * customerId is the Friends primary key, so inserting a profile with an existing customerId
     * replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(model: Friends?)

    @Update
    fun updateUser(model: Friends?)

    /**
     * This matches the string customerId, not the numeric userId column, and returns null when no
     * row matches.
     */
    @Query("SELECT * FROM Friends WHERE customerId = :userId")
    fun getUser(userId: String?): Friends?

    @Query("DELETE FROM Chat WHERE userId = :userId AND groupId=:groupId")
    fun deleteGroup(userId: Long, groupId: Long)

}
