package app.wm.chinatravel.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import app.wm.chinatravel.database.dao.ChatMessageDao;
import app.wm.chinatravel.database.dao.ChatMessageDao_Impl;
import app.wm.chinatravel.database.dao.UserContactsDao;
import app.wm.chinatravel.database.dao.UserContactsDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database implementation holding the contacts, chat message and chat user tables.
 */
@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  private volatile UserContactsDao _userContactsDao;

  private volatile ChatMessageDao _chatMessageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version is 1. A database at another version goes through migration or recreation
    // before use.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primary key is id alone. profile_image is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_contacts` (`id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `type` INTEGER NOT NULL, `mobile` TEXT NOT NULL, `name` TEXT NOT NULL, `is_friend` INTEGER NOT NULL, `profile_image` TEXT, `registered_user_id` INTEGER NOT NULL, `updated_at` TEXT NOT NULL, `created_at` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // rowId is AUTOINCREMENT, so SQLite never reuses the ids of deleted messages. Only
        // profileImage and message may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_chat_message` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `roomId` TEXT NOT NULL, `name` TEXT NOT NULL, `profileImage` TEXT, `sendBy` TEXT NOT NULL, `senderId` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `message` TEXT, `lang` TEXT NOT NULL, `isRead` INTEGER NOT NULL, `fileType` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `messageId` TEXT NOT NULL, `groupMessageId` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `v` INTEGER NOT NULL, `groupParticipantId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `translatedMessage` TEXT NOT NULL, `userId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tb_chat_user` (`customerId` TEXT NOT NULL, `refUserId` INTEGER NOT NULL, `name` TEXT NOT NULL, `profileImage` TEXT, PRIMARY KEY(`customerId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the schema identity hash. It must equal the first hash passed to
        // RoomOpenHelper, or opening treats the schema as changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0fd2e7497cbd2f1d740d33fdaaa7aa29\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tb_contacts`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_chat_message`");
        _db.execSQL("DROP TABLE IF EXISTS `tb_chat_user`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs user callbacks only after createAllTables has built the schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before callbacks, so a callback can
        // already query and be observed.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, NOT NULL flag and primary-key position; 1 means first
        // key column and 0 means not part of the key.
        final HashMap<String, TableInfo.Column> _columnsTbContacts = new HashMap<String, TableInfo.Column>(11);
        _columnsTbContacts.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTbContacts.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsTbContacts.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0));
        _columnsTbContacts.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsTbContacts.put("mobile", new TableInfo.Column("mobile", "TEXT", true, 0));
        _columnsTbContacts.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsTbContacts.put("is_friend", new TableInfo.Column("is_friend", "INTEGER", true, 0));
        _columnsTbContacts.put("profile_image", new TableInfo.Column("profile_image", "TEXT", false, 0));
        _columnsTbContacts.put("registered_user_id", new TableInfo.Column("registered_user_id", "INTEGER", true, 0));
        _columnsTbContacts.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0));
        _columnsTbContacts.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbContacts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbContacts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbContacts = new TableInfo("tb_contacts", _columnsTbContacts, _foreignKeysTbContacts, _indicesTbContacts);
        final TableInfo _existingTbContacts = TableInfo.read(_db, "tb_contacts");
        // Any difference in columns, types, nullability, keys, foreign keys or indices fails here.
        if (! _infoTbContacts.equals(_existingTbContacts)) {
          throw new IllegalStateException("Migration didn't properly handle tb_contacts(app.wm.chinatravel.database.entities.UserContacts).\n"
                  + " Expected:\n" + _infoTbContacts + "\n"
                  + " Found:\n" + _existingTbContacts);
        }
        // Capacity 22 matches the number of columns in tb_chat_message.
        final HashMap<String, TableInfo.Column> _columnsTbChatMessage = new HashMap<String, TableInfo.Column>(22);
        _columnsTbChatMessage.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1));
        _columnsTbChatMessage.put("roomId", new TableInfo.Column("roomId", "TEXT", true, 0));
        _columnsTbChatMessage.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsTbChatMessage.put("profileImage", new TableInfo.Column("profileImage", "TEXT", false, 0));
        _columnsTbChatMessage.put("sendBy", new TableInfo.Column("sendBy", "TEXT", true, 0));
        _columnsTbChatMessage.put("senderId", new TableInfo.Column("senderId", "TEXT", true, 0));
        _columnsTbChatMessage.put("receiverId", new TableInfo.Column("receiverId", "TEXT", true, 0));
        _columnsTbChatMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsTbChatMessage.put("lang", new TableInfo.Column("lang", "TEXT", true, 0));
        _columnsTbChatMessage.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0));
        _columnsTbChatMessage.put("fileType", new TableInfo.Column("fileType", "INTEGER", true, 0));
        _columnsTbChatMessage.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsTbChatMessage.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsTbChatMessage.put("messageId", new TableInfo.Column("messageId", "TEXT", true, 0));
        _columnsTbChatMessage.put("groupMessageId", new TableInfo.Column("groupMessageId", "INTEGER", true, 0));
        _columnsTbChatMessage.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0));
        _columnsTbChatMessage.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0));
        _columnsTbChatMessage.put("v", new TableInfo.Column("v", "INTEGER", true, 0));
        _columnsTbChatMessage.put("groupParticipantId", new TableInfo.Column("groupParticipantId", "INTEGER", true, 0));
        _columnsTbChatMessage.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0));
        _columnsTbChatMessage.put("translatedMessage", new TableInfo.Column("translatedMessage", "TEXT", true, 0));
        _columnsTbChatMessage.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbChatMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbChatMessage = new TableInfo("tb_chat_message", _columnsTbChatMessage, _foreignKeysTbChatMessage, _indicesTbChatMessage);
        final TableInfo _existingTbChatMessage = TableInfo.read(_db, "tb_chat_message");
        if (! _infoTbChatMessage.equals(_existingTbChatMessage)) {
          throw new IllegalStateException("Migration didn't properly handle tb_chat_message(app.wm.chinatravel.database.entities.Chat).\n"
                  + " Expected:\n" + _infoTbChatMessage + "\n"
                  + " Found:\n" + _existingTbChatMessage);
        }
        // customerId is a TEXT primary key, so only one row can exist per customer id.
        final HashMap<String, TableInfo.Column> _columnsTbChatUser = new HashMap<String, TableInfo.Column>(4);
        _columnsTbChatUser.put("customerId", new TableInfo.Column("customerId", "TEXT", true, 1));
        _columnsTbChatUser.put("refUserId", new TableInfo.Column("refUserId", "INTEGER", true, 0));
        _columnsTbChatUser.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsTbChatUser.put("profileImage", new TableInfo.Column("profileImage", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbChatUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbChatUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbChatUser = new TableInfo("tb_chat_user", _columnsTbChatUser, _foreignKeysTbChatUser, _indicesTbChatUser);
        final TableInfo _existingTbChatUser = TableInfo.read(_db, "tb_chat_user");
        if (! _infoTbChatUser.equals(_existingTbChatUser)) {
          throw new IllegalStateException("Migration didn't properly handle tb_chat_user(app.wm.chinatravel.database.entities.Friends).\n"
                  + " Expected:\n" + _infoTbChatUser + "\n"
                  + " Found:\n" + _existingTbChatUser);
        }
      }
    }, "0fd2e7497cbd2f1d740d33fdaaa7aa29", "ddf07d805379387da3d1699a0a6a48f1");
    // The open helper uses the configured file name and passes lifecycle events to _openHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the real tables, or observers of a table are never told about its
    // changes.
    return new InvalidationTracker(this, "tb_contacts","tb_chat_message","tb_chat_user");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the deletes and the VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together; if any fails, the transaction ends without being marked
      // successful and rolls back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_contacts`");
      _db.execSQL("DELETE FROM `tb_chat_message`");
      _db.execSQL("DELETE FROM `tb_chat_user`");
      super.setTransactionSuccessful();
    } finally {
      // Cleanup in finally still runs when a delete throws.
      super.endTransaction();
      // A FULL checkpoint moves WAL pages into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer transaction is
      // open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserContactsDao userContactsDao() {
    if (_userContactsDao != null) {
      return _userContactsDao;
    } else {
      synchronized(this) {
        if(_userContactsDao == null) {
          _userContactsDao = new UserContactsDao_Impl(this);
        }
        return _userContactsDao;
      }
    }
  }

  @Override
  public ChatMessageDao chatMessageDao() {
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }
}
