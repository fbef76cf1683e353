/*
 * Stores and reads one user's contact rows in a Room table. The constructor builds three reusable
 * statements: one insert, one delete and one update. Each write method runs its statement inside a
 * transaction that commits only if no exception is thrown. Every read binds its parameters into a
 * pooled RoomSQLiteQuery and passes it to queryList, which maps each cursor row to a UserContacts
 * and then releases the cursor and the statement; queryOne keeps only the first row.
 */
package app.wm.chinatravel.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import app.wm.chinatravel.database.entities.UserContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of UserContactsDao on the UserContacts table of AppDatabase_Impl.
 */
@SuppressWarnings("unchecked")
public class UserContactsDao_Impl implements UserContactsDao {
  /**
   * The database that every adapter and query in this class runs on, so all of them share its
   * transactions.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUserContacts;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserContacts;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserContacts;

  public UserContactsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserContacts = new EntityInsertionAdapter<UserContacts>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL instead of 0. OR REPLACE makes a row that clashes
        // on a unique key overwrite the stored row instead of failing.
        return "INSERT OR REPLACE INTO `UserContacts`(`id`,`userId`,`invited`,`type`,`mobile`,`name`,`is_friend`,`profileImage`,`registeredUserId`,`updatedAt`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserContacts value) {
        // Uses the shared binder, so positions 1 to 11 must follow the column order in the INSERT
        // above.
        bindContact(stmt, value);
      }
    };
    this.__deletionAdapterOfUserContacts = new EntityDeletionOrUpdateAdapter<UserContacts>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `UserContacts` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserContacts value) {
        // Only the id is bound, so a delete matches on id alone and ignores every other field.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfUserContacts = new EntityDeletionOrUpdateAdapter<UserContacts>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `UserContacts` SET `id` = ?,`userId` = ?,`invited` = ?,`type` = ?,`mobile` = ?,`name` = ?,`is_friend` = ?,`profileImage` = ?,`registeredUserId` = ?,`updatedAt` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserContacts value) {
        // Fills the SET values at positions 1 to 11 in the same order as the insert.
        bindContact(stmt, value);
        // Position 12 is the WHERE id, so the row is found by the contact's current id. With OR
        // ABORT, a constraint clash throws, and the open transaction is then rolled back.
        stmt.bindLong(12, value.getId());
      }
    };
  }

  /**
   * Binds one contact in column order. profileImage is the only field checked for null. mobile,
   * name, updatedAt and createdAt go to bindString unchecked, so a contact must carry non-null
   * values for all four.
   */
  private static void bindContact(SupportSQLiteStatement stmt, UserContacts value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getUserId());
    stmt.bindLong(3, value.getInvited());
    stmt.bindLong(4, value.getType());
    stmt.bindString(5, value.getMobile());
    stmt.bindString(6, value.getName());
    // The relation value is stored in the is_friend column.
    stmt.bindLong(7, value.getRelation());
    if (value.getProfileImage() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getProfileImage());
    }
    stmt.bindLong(9, value.getRegisteredUserId());
    stmt.bindString(10, value.getUpdatedAt());
    stmt.bindString(11, value.getCreatedAt());
  }

  @Override
  public void insertContact(UserContacts contacts) {
    // endTransaction commits only if setTransactionSuccessful was reached. If the adapter throws,
    // the write is rolled back and the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserContacts.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertContactList(ArrayList<UserContacts> contacts) {
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so one failing row undoes every row before
      // it.
      __insertionAdapterOfUserContacts.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeContact(UserContacts contacts) {
    __db.beginTransaction();
    try {
      // The affected-row count is discarded, so deleting an id that is not stored does nothing and
      // raises no error.
      __deletionAdapterOfUserContacts.handle(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateContact(UserContacts contacts) {
    __db.beginTransaction();
    try {
      __updateAdapterOfUserContacts.handle(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateContactList(ArrayList<UserContacts> contacts) {
    __db.beginTransaction();
    try {
      // Every contact is updated inside the same transaction, so an aborted row rolls back the
      // others.
      __updateAdapterOfUserContacts.handleMultiple(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UserContacts> loadAllContacts(long userId, String searchText) {
    // The LIKE pattern comes from the caller with its own wildcards. For example, "%an%" matches
    // "Ann" and "Dan", and a null searchText binds NULL, which matches no row. The sort puts
    // higher is_friend values first and then orders by name.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM UserContacts WHERE userId=? AND type = 1 AND name like ? ORDER BY is_friend DESC,name ASC", 2);
    _statement.bindLong(1, userId);
    bindText(_statement, 2, searchText);
    return queryList(_statement);
  }

  @Override
  public List<UserContacts> loadContactsApp(int userId, String searchText) {
    // Like loadAllContacts, but it also requires invited = 1 and excludes rows whose
    // registeredUserId is 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM UserContacts WHERE userId=? AND invited = 1 AND type=1 AND registeredUserId !=1 AND name like ? ORDER BY is_friend DESC,name ASC", 2);
    _statement.bindLong(1, userId);
    bindText(_statement, 2, searchText);
    return queryList(_statement);
  }

  @Override
  public List<UserContacts> loadInviteContacts(int userId, String searchText) {
    // The counterpart of loadContactsApp: it keeps rows with invited = 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM UserContacts WHERE userId=? AND invited = 0 AND type=1 AND name like ? ORDER BY is_friend DESC,name ASC", 2);
    _statement.bindLong(1, userId);
    bindText(_statement, 2, searchText);
    return queryList(_statement);
  }

  @Override
  public UserContacts checkInvitedUserId(long id) {
    // Matches on the row id column, not on userId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from UserContacts WHERE id=?", 1);
    _statement.bindLong(1, id);
    return queryOne(_statement);
  }

  @Override
  public UserContacts checkContactInDb(Long userId, String phoneNumber) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from UserContacts WHERE userId=? and mobile=?", 2);
    // A null userId binds NULL. userId = NULL is never true in SQL, so the result is then null.
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, userId);
    }
    bindText(_statement, 2, phoneNumber);
    return queryOne(_statement);
  }

  private static void bindText(RoomSQLiteQuery statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  /**
   * Returns null when no row matches. When several rows match, it returns the first in cursor
   * order and drops the rest.
   */
  private UserContacts queryOne(RoomSQLiteQuery statement) {
    final List<UserContacts> _list = queryList(statement);
    return _list.isEmpty() ? null : _list.get(0);
  }

  /**
   * Each row's column index is looked up by name, and getColumnIndexOrThrow throws if a column is
   * missing. The finally block releases the statement back to RoomSQLiteQuery's pool, so callers
   * must not reuse it afterwards.
   */
  private List<UserContacts> queryList(RoomSQLiteQuery statement) {
    final Cursor _cursor = __db.query(statement);
    try {
      // The list is sized to the cursor's row count up front.
      final List<UserContacts> _result = new ArrayList<UserContacts>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserContacts _item = new UserContacts();
        _item.setId(_cursor.getLong(_cursor.getColumnIndexOrThrow("id")));
        _item.setUserId(_cursor.getLong(_cursor.getColumnIndexOrThrow("userId")));
        _item.setInvited(_cursor.getInt(_cursor.getColumnIndexOrThrow("invited")));
        _item.setType(_cursor.getInt(_cursor.getColumnIndexOrThrow("type")));
        _item.setMobile(_cursor.getString(_cursor.getColumnIndexOrThrow("mobile")));
        _item.setName(_cursor.getString(_cursor.getColumnIndexOrThrow("name")));
        _item.setRelation(_cursor.getInt(_cursor.getColumnIndexOrThrow("is_friend")));
        _item.setProfileImage(_cursor.getString(_cursor.getColumnIndexOrThrow("profileImage")));
        _item.setRegisteredUserId(_cursor.getLong(_cursor.getColumnIndexOrThrow("registeredUserId")));
        _item.setUpdatedAt(_cursor.getString(_cursor.getColumnIndexOrThrow("updatedAt")));
        _item.setCreatedAt(_cursor.getString(_cursor.getColumnIndexOrThrow("createdAt")));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      statement.release();
    }
  }
}
