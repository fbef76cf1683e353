/*
 * Room database implementation that builds the SQLite schema for the UserContacts, Chat and
 * Friends tables and hands out one lazily created DAO of each kind. createOpenHelper wraps a
 * RoomOpenHelper delegate whose callbacks create, drop and validate the tables and then register
 * the open database with the invalidation tracker. The same three table names recur in the create
 * and drop statements, the migration check, the tracker and clearAllTables, so adding or renaming
 * a table means updating every one of those places.
 */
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

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Created on first use by userContactsDao(). It is volatile so that a thread reading it without
   * the lock sees a fully constructed object.
   */
  private volatile UserContactsDao _userContactsDao;

  /**
   * Filled by chatMessageDao() under the same lazy, lock-guarded scheme as _userContactsDao.
   */
  private volatile ChatMessageDao _chatMessageDao;

  /**
   * Builds the helper that opens the database file. The RoomOpenHelper below becomes the SQLite
   * callback, so its delegate runs on create, open and version change.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version. The two hash strings passed after the delegate are
    // compared by RoomOpenHelper with the hash stored in room_master_table when the database
    // opens.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Creates the three entity tables plus Room's bookkeeping table. IF NOT EXISTS makes each
      // CREATE a no-op when that table already exists.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Primary key is id alone. profileImage is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserContacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `invited` INTEGER NOT NULL, `type` INTEGER NOT NULL, `mobile` TEXT NOT NULL, `name` TEXT NOT NULL, `is_friend` INTEGER NOT NULL, `profileImage` TEXT, `registeredUserId` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `createdAt` TEXT NOT NULL)");
        // rowId is AUTOINCREMENT, so SQLite never reuses the ids of deleted messages. Only
        // profileImage, message and groupName may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Chat` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `roomId` TEXT NOT NULL, `name` TEXT NOT NULL, `profileImage` TEXT, `sendBy` TEXT NOT NULL, `senderId` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `message` TEXT, `lang` TEXT NOT NULL, `read` INTEGER NOT NULL, `fileType` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `messageId` TEXT NOT NULL, `groupMessageId` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `v` INTEGER NOT NULL, `groupParticipantId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `translatedMessage` TEXT NOT NULL, `userId` INTEGER NOT NULL, `isShowing` INTEGER NOT NULL, `groupName` TEXT)");
        // Friends is keyed by the text column customerId, so a second row with the same customerId
        // conflicts. Here id is an ordinary non-null integer, not a key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Friends` (`customerId` TEXT NOT NULL, `userId` INTEGER NOT NULL, `id` INTEGER NOT NULL, `fromUserId` INTEGER NOT NULL, `toUserId` INTEGER NOT NULL, `status` INTEGER NOT NULL, `name` TEXT NOT NULL, `isAdmin` INTEGER NOT NULL, `isGroupCreator` INTEGER NOT NULL, `isFollowing` INTEGER NOT NULL, `profileImage` TEXT, `createdAt` TEXT NOT NULL, PRIMARY KEY(`customerId`))");
        // Room's bookkeeping table holds the schema identity hash, which is read back on open to
        // tell whether the stored schema matches this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row, so creating the tables again overwrites the stored
        // hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0fd2e7497cbd2f1d740d33fdaaa7aa29\")");
      }

      // Drops only the three entity tables and leaves room_master_table in place. If
      // createAllTables runs afterwards, its INSERT OR REPLACE rewrites the hash row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `UserContacts`");
        _db.execSQL("DROP TABLE IF EXISTS `Chat`");
        _db.execSQL("DROP TABLE IF EXISTS `Friends`");
      }

      // Forwards creation to any callbacks registered on the database. The null check covers the
      // case where no callback list exists.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase must be set before internalInitInvalidationTracker, which sets up change
      // tracking on this connection. User callbacks run last, so they see a database whose
      // tracking is already in place.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Compares the expected layout of each table with what is on disk after a migration, in the
      // order UserContacts, Chat, Friends; the first mismatch throws and the remaining tables are
      // not checked. Each Column takes a name, an SQL type, a not-null flag and a primary key
      // position, where 0 means not part of the key, so id with (true, 1) is the sole key column.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Capacity 11 matches the eleven UserContacts columns in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsTbContacts = new HashMap<String, TableInfo.Column>(11);
        _columnsTbContacts.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTbContacts.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0));
        _columnsTbContacts.put("invited", new TableInfo.Column("invited", "INTEGER", true, 0));
        _columnsTbContacts.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsTbContacts.put("mobile", new TableInfo.Column("mobile", "TEXT", true, 0));
        _columnsTbContacts.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsTbContacts.put("is_friend", new TableInfo.Column("is_friend", "INTEGER", true, 0));
        _columnsTbContacts.put("profileImage", new TableInfo.Column("profileImage", "TEXT", false, 0));
        _columnsTbContacts.put("registeredUserId", new TableInfo.Column("registeredUserId", "INTEGER", true, 0));
        _columnsTbContacts.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0));
        _columnsTbContacts.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0));
        // Both sets are empty, so the on-disk table must also have no foreign keys and no indices
        // for the comparison to pass.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbContacts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbContacts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbContacts = new TableInfo("UserContacts", _columnsTbContacts, _foreignKeysTbContacts, _indicesTbContacts);
        final TableInfo _existingTbContacts = TableInfo.read(_db, "UserContacts");
        // Equality covers each column's name, type affinity, nullability and key position. For
        // example, a migration that left profileImage NOT NULL would fail here.
        if (! _infoTbContacts.equals(_existingTbContacts)) {
          throw new IllegalStateException("Migration didn't properly handle UserContacts(app.wm.chinatravel.database.entities.UserContacts).\n"
                  + " Expected:\n" + _infoTbContacts + "\n"
                  + " Found:\n" + _existingTbContacts);
        }
        // Capacity 24 matches the number of columns in Chat.
        final HashMap<String, TableInfo.Column> _columnsTbChatMessage = new HashMap<String, TableInfo.Column>(24);
        _columnsTbChatMessage.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1));
        _columnsTbChatMessage.put("roomId", new TableInfo.Column("roomId", "TEXT", true, 0));
        _columnsTbChatMessage.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsTbChatMessage.put("profileImage", new TableInfo.Column("profileImage", "TEXT", false, 0));
        _columnsTbChatMessage.put("sendBy", new TableInfo.Column("sendBy", "TEXT", true, 0));
        _columnsTbChatMessage.put("senderId", new TableInfo.Column("senderId", "TEXT", true, 0));
        _columnsTbChatMessage.put("receiverId", new TableInfo.Column("receiverId", "TEXT", true, 0));
        _columnsTbChatMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsTbChatMessage.put("lang", new TableInfo.Column("lang", "TEXT", true, 0));
        _columnsTbChatMessage.put("read", new TableInfo.Column("read", "INTEGER", true, 0));
        _columnsTbChatMessage.put("fileType", new TableInfo.Column("fileType", "INTEGER", true, 0));
        // latitude and longitude are REAL and non-null, so a message with no location still has to
        // store a number in both.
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
        _columnsTbChatMessage.put("isShowing", new TableInfo.Column("isShowing", "INTEGER", true, 0));
        _columnsTbChatMessage.put("groupName", new TableInfo.Column("groupName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbChatMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbChatMessage = new TableInfo("Chat", _columnsTbChatMessage, _foreignKeysTbChatMessage, _indicesTbChatMessage);
        // A missing Chat table reads back with no columns, so it fails this comparison in the same
        // way a wrong table does.
        final TableInfo _existingTbChatMessage = TableInfo.read(_db, "Chat");
        if (! _infoTbChatMessage.equals(_existingTbChatMessage)) {
          throw new IllegalStateException("Migration didn't properly handle Chat(app.wm.chinatravel.database.entities.Chat).\n"
                  + " Expected:\n" + _infoTbChatMessage + "\n"
                  + " Found:\n" + _existingTbChatMessage);
        }
        // Of the twelve columns, customerId is the only key column, at position 1; id is checked
        // as a plain non-null integer.
        final HashMap<String, TableInfo.Column> _columnsTbChatUser = new HashMap<String, TableInfo.Column>(12);
        _columnsTbChatUser.put("customerId", new TableInfo.Column("customerId", "TEXT", true, 1));
        _columnsTbChatUser.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0));
        _columnsTbChatUser.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsTbChatUser.put("fromUserId", new TableInfo.Column("fromUserId", "INTEGER", true, 0));
        _columnsTbChatUser.put("toUserId", new TableInfo.Column("toUserId", "INTEGER", true, 0));
        _columnsTbChatUser.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsTbChatUser.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsTbChatUser.put("isAdmin", new TableInfo.Column("isAdmin", "INTEGER", true, 0));
        _columnsTbChatUser.put("isGroupCreator", new TableInfo.Column("isGroupCreator", "INTEGER", true, 0));
        _columnsTbChatUser.put("isFollowing", new TableInfo.Column("isFollowing", "INTEGER", true, 0));
        _columnsTbChatUser.put("profileImage", new TableInfo.Column("profileImage", "TEXT", false, 0));
        _columnsTbChatUser.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbChatUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbChatUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbChatUser = new TableInfo("Friends", _columnsTbChatUser, _foreignKeysTbChatUser, _indicesTbChatUser);
        final TableInfo _existingTbChatUser = TableInfo.read(_db, "Friends");
        if (! _infoTbChatUser.equals(_existingTbChatUser)) {
          throw new IllegalStateException("Migration didn't properly handle Friends(app.wm.chinatravel.database.entities.Friends).\n"
                  + " Expected:\n" + _infoTbChatUser + "\n"
                  + " Found:\n" + _existingTbChatUser);
        }
      }
    }, "0fd2e7497cbd2f1d740d33fdaaa7aa29", "ddf07d805379387da3d1699a0a6a48f1");
    // configuration.name supplies the file name. The callback is the RoomOpenHelper, so create and
    // open events pass through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Registers the three table names for change tracking. A table left out of this list would not
   * trigger invalidation when it is written.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "UserContacts","Chat","Friends");
  }

  /**
   * Deletes every row from all three tables inside one transaction, so a failure partway rolls
   * everything back. assertNotMainThread makes it refuse to run on the main thread.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UserContacts`");
      _db.execSQL("DELETE FROM `Chat`");
      _db.execSQL("DELETE FROM `Friends`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally and commits only if setTransactionSuccessful was reached;
      // otherwise the deletes are rolled back.
      super.endTransaction();
      // A full WAL checkpoint writes the deletions into the main database file before VACUUM. The
      // cursor is closed at once because its rows are not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction on
      // this connection is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the unlocked read returns quickly once the field is set, and the
   * second null check under the lock stops two threads from each creating a UserContactsDao_Impl.
   */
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

  /**
   * Same lazy creation as userContactsDao, with this instance as the shared lock, so each DAO is
   * built exactly once even when first requested from several threads.
   */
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
