/*
 * Reads and writes the phone-contact list kept for each local userId, using Room. Contacts are
 * written singly or in batches, and REPLACE inserts overwrite rows whose id already exists. The
 * three list queries keep only type 1 rows, filter name with SQL LIKE, and sort by is_friend
 * descending, then by name. They differ in the invited flag.
 */
package app.wm.chinatravel.database.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import app.wm.chinatravel.database.entities.UserContacts

import java.util.ArrayList

@Dao
interface UserContactsDao {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertContact(contacts: UserContacts?)

    @Update
    fun updateContact(contacts: UserContacts?)

    /**
     * Room inserts the whole list in a single transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertContactList(contacts: ArrayList<UserContacts>)

    /**
     * Rows are matched by id, and a contact with no stored row is skipped rather than inserted.
     */
    @Update
    fun updateContactList(contacts: ArrayList<UserContacts>)

    /**
     * searchText is a LIKE pattern, so callers supply the wildcards. For example, "%an%" finds
     * names containing "an", while "an" alone matches only that exact name, ignoring ASCII case.
     */
    @Query("SELECT * FROM UserContacts WHERE userId=:userId AND type = 1 AND name like :searchText ORDER BY is_friend DESC,name ASC")
    fun loadAllContacts(userId: Long, searchText: String): MutableList<UserContacts>

    /**
     * Keeps invited = 1 rows and leaves out any whose registeredUserId is 1.
     */
    @Query("SELECT * FROM UserContacts WHERE userId=:userId AND invited = 1 AND type=1 AND registeredUserId !=1 AND name like :searchText ORDER BY is_friend DESC,name ASC")
    fun loadContactsApp(userId: Int, searchText: String?): MutableList<UserContacts>

    /**
     * Keeps only the rows still at invited = 0, the opposite of loadContactsApp on that flag.
     */
    @Query("SELECT * FROM UserContacts WHERE userId=:userId AND invited = 0 AND type=1 AND name like :searchText ORDER BY is_friend DESC,name ASC")
    fun loadInviteContacts(userId: Int, searchText: String?): MutableList<UserContacts>

    /**
     * Room deletes by the primary key id and ignores the other fields of the passed object.
     */
    @Delete
    fun removeContact(contacts: UserContacts?)

    /**
     * The contact with this id, or null.
     */
    @Query("SELECT * from UserContacts WHERE id=:id")
   fun checkInvitedUserId(id:Long) : UserContacts?

    @Query("SELECT * from UserContacts WHERE userId=:userId and mobile=:phoneNumber")
    fun checkContactInDb(userId: Long?, phoneNumber: String) : UserContacts?

}
