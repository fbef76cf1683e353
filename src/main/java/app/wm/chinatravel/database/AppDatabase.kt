package app.wm.chinatravel.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context

import app.wm.chinatravel.database.dao.ChatMessageDao
import app.wm.chinatravel.database.dao.UserContactsDao
import app.wm.chinatravel.database.entities.Chat
import app.wm.chinatravel.database.entities.Friends
import app.wm.chinatravel.database.entities.UserContacts

/**
 * The app's one local database: phone contacts, chat messages and the chat users. Screens query it
 * on the main thread, so main-thread queries are allowed.
 */
@Database(entities = [UserContacts::class, Chat::class, Friends::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userContactsDao(): UserContactsDao

    abstract fun chatMessageDao(): ChatMessageDao

    companion object {
        private var instance: AppDatabase? = null

        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            return instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "chinatravel.db")
                .allowMainThreadQueries()
                .build().also { instance = it }
        }
    }
}
