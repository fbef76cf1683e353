/*
 * Implements ChatMessageDao with SQL on the Chat and Friends tables through Room's statement
 * helpers. Writes go through the insertion and update adapters, or through execute for UPDATE and
 * DELETE, each in its own transaction. Reads acquire a RoomSQLiteQuery, bind it and hand it to
 * queryChats, queryCount or an inline cursor walk; each of these closes the cursor and releases
 * the statement. Every Chat read and read-flag change filters by userId, so one signed-in user's
 * local rows stay apart from another's.
 */
package app.wm.chinatravel.database.dao;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import app.wm.chinatravel.database.entities.Chat;
import app.wm.chinatravel.database.entities.Friends;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of ChatMessageDao on the Chat and Friends tables of AppDatabase_Impl.
 */
@SuppressWarnings("unchecked")
public class ChatMessageDao_Impl implements ChatMessageDao {
  /**
   * The n-th name here is bound at index n by the Chat insertion adapter, so a new column needs a
   * placeholder and a bind at the same place.
   */
  private static final String CHAT_COLUMNS = "`rowId`,`roomId`,`name`,`profileImage`,`sendBy`,`senderId`,`receiverId`,`message`,`lang`,`read`,`fileType`,`latitude`,`longitude`,`messageId`,`groupMessageId`,`createdAt`,`updatedAt`,`v`,`groupParticipantId`,`groupId`,`translatedMessage`,`userId`,`isShowing`,`groupName`";

  /**
   * Shared by insert and update; bindFriend fills indexes 1 to 12 in this order.
   */
  private static final String FRIENDS_COLUMNS = "`customerId`,`userId`,`id`,`fromUserId`,`toUserId`,`status`,`name`,`isAdmin`,`isGroupCreator`,`isFollowing`,`profileImage`,`createdAt`";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChat;

  private final EntityInsertionAdapter __insertionAdapterOfFriends;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfFriends;

  public ChatMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChat = new EntityInsertionAdapter<Chat>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends a rowId of 0 as NULL so the table can assign one, while a rowId of 12
        // is stored as 12.
        return "INSERT OR REPLACE INTO `Chat`(" + CHAT_COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chat value) {
        // Indexes follow CHAT_COLUMNS. Fields that may be null go through bindText; the others use
        // bindString, which does not accept null.
        stmt.bindLong(1, value.getRowId());
        stmt.bindString(2, value.getRoomId());
        stmt.bindString(3, value.getName());
        bindText(stmt, 4, value.getProfileImage());
        stmt.bindString(5, value.getSendBy());
        stmt.bindString(6, value.getSenderId());
        stmt.bindString(7, value.getReceiverId());
        bindText(stmt, 8, value.getMessage());
        stmt.bindString(9, value.getLang());
        stmt.bindLong(10, value.getRead());
        stmt.bindLong(11, value.getFileType());
        stmt.bindDouble(12, value.getLatitude());
        stmt.bindDouble(13, value.getLongitude());
        stmt.bindString(14, value.getMessageId());
        stmt.bindLong(15, value.getGroupMessageId());
        stmt.bindString(16, value.getCreatedAt());
        stmt.bindString(17, value.getUpdatedAt());
        stmt.bindLong(18, value.getV());
        stmt.bindLong(19, value.getGroupParticipantId());
        stmt.bindLong(20, value.getGroupId());
        stmt.bindString(21, value.getTranslatedMessage());
        stmt.bindLong(22, value.getUserId());
        // Stored as 1 or 0; queryChats reads any non-zero value back as true.
        stmt.bindLong(23, value.isShowing() ? 1 : 0);
        bindText(stmt, 24, value.getGroupName());
      }
    };
    this.__insertionAdapterOfFriends = new EntityInsertionAdapter<Friends>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Friends`(" + FRIENDS_COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Friends value) {
        bindFriend(stmt, value);
      }
    };
    this.__updateAdapterOfFriends = new EntityDeletionOrUpdateAdapter<Friends>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops the statement on a constraint failure. The row is matched by customerId,
        // bound last at index 13 after the twelve SET values.
        return "UPDATE OR ABORT `Friends` SET `customerId` = ?,`userId` = ?,`id` = ?,`fromUserId` = ?,`toUserId` = ?,`status` = ?,`name` = ?,`isAdmin` = ?,`isGroupCreator` = ?,`isFollowing` = ?,`profileImage` = ?,`createdAt` = ? WHERE `customerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Friends value) {
        bindFriend(stmt, value);
        // The WHERE key is the same customerId as the SET value, so an update can never move a
        // friend to a new customerId.
        stmt.bindString(13, value.getCustomerId());
      }
    };
  }

  /**
   * Shared by insert and update so both bind the twelve Friends columns at the same indexes.
   */
  private static void bindFriend(SupportSQLiteStatement stmt, Friends value) {
    stmt.bindString(1, value.getCustomerId());
    stmt.bindLong(2, value.getUserId());
    stmt.bindLong(3, value.getId());
    stmt.bindLong(4, value.getFromUserId());
    stmt.bindLong(5, value.getToUserId());
    stmt.bindLong(6, value.getStatus());
    stmt.bindString(7, value.getName());
    stmt.bindLong(8, value.isAdmin());
    stmt.bindLong(9, value.isGroupCreator());
    stmt.bindLong(10, value.isFollowing());
    bindText(stmt, 11, value.getProfileImage());
    stmt.bindString(12, value.getCreatedAt());
  }

  /**
   * Binds NULL for a null string, for example a null profileImage. A null query argument is
   * compared with =, which matches no row, so a lookup with it returns nothing.
   */
  private static void bindText(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertMessage(Chat model) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChat.insert(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertUser(Friends model) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfFriends.insert(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUser(Friends model) {
    __db.beginTransaction();
    try {
      // Updating a customerId that has no row changes nothing and raises no error.
      __updateAdapterOfFriends.handle(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /** Runs one UPDATE or DELETE whose arguments are bound in order (Long or String). */
  private void execute(String sql, Object... args) {
    // acquire compiles this SQL, and release in the finally block hands the statement back even
    // when binding or execution fails.
    final SharedSQLiteStatement _statement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return sql;
      }
    };
    final SupportSQLiteStatement _stmt = _statement.acquire();
    __db.beginTransaction();
    try {
      for (int i = 0; i < args.length; i++) {
        // Only Long values go to bindLong, and anything else is treated as a String. Callers pass
        // ids as long, boxed to Long, and text as String; a null goes to the else branch and is
        // bound as NULL.
        if (args[i] instanceof Long) {
          _stmt.bindLong(i + 1, (Long) args[i]);
        } else {
          bindText(_stmt, i + 1, (String) args[i]);
        }
      }
      // The count of changed rows is discarded, so callers cannot tell whether anything matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      _statement.release(_stmt);
    }
  }

  @Override
  public void updateMessage(String translatedMessage, String originalMessage, String lang) {
    // Every stored row with the same text and lang gets the translation, with no userId or room
    // filter. For example, two "hello" rows in lang en both change.
    execute("UPDATE Chat SET translatedMessage =? WHERE message =? AND lang=?", translatedMessage, originalMessage, lang);
  }

  @Override
  public void updateRecentReadMessage(long userId, String senderId, String receiverId) {
    // The pair is bound in both orders so messages in either direction match; for example, (5, 8)
    // also marks rows sent from 8 to 5.
    execute("UPDATE Chat SET read = 1 WHERE userId = ? AND ((senderId = ? AND receiverId = ?) OR (senderId = ? AND receiverId = ?))", userId, senderId, receiverId, receiverId, senderId);
  }

  @Override
  public void updateGroupReadMessage(long userId, long groupId) {
    execute("UPDATE Chat SET read = 1 WHERE userId = ? AND groupId=?", userId, groupId);
  }

  @Override
  public void deleteGroup(long userId, long groupId) {
    // Deletes only this user's local copy of the group's messages.
    execute("DELETE FROM Chat WHERE userId = ? AND groupId=?", userId, groupId);
  }

  @Override
  public List<Chat> retrieveRecentChat(long userId, String senderId, String receiverId) {
    // Uses the same two-way match as updateRecentReadMessage and returns rows in ascending rowId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Chat WHERE userId = ? AND ((senderId = ? AND receiverId = ?) OR (senderId = ? AND receiverId = ?)) ORDER BY rowId", 5);
    _statement.bindLong(1, userId);
    bindText(_statement, 2, senderId);
    bindText(_statement, 3, receiverId);
    bindText(_statement, 4, receiverId);
    bindText(_statement, 5, senderId);
    return queryChats(_statement);
  }

  @Override
  public List<Chat> retrieveGroupChat(long userId, long groupId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Chat WHERE userId = ? AND groupId=? ORDER BY rowId", 2);
    _statement.bindLong(1, userId);
    _statement.bindLong(2, groupId);
    return queryChats(_statement);
  }

  @Override
  public int countGroupUnreadMessage(long userId, long groupId) {
    // read != 1 counts every other stored value, including 0, as unread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM Chat WHERE userId = ? AND groupId=? AND read != 1", 2);
    _statement.bindLong(1, userId);
    _statement.bindLong(2, groupId);
    return queryCount(_statement);
  }

  @Override
  public int countAllUnreadMessage(long userId) {
    // Counts across all one-to-one chats and groups stored for this user.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM Chat WHERE userId = ? AND read != 1", 1);
    _statement.bindLong(1, userId);
    return queryCount(_statement);
  }

  @Override
  public int countRecentUnreadMessage(long userId, String senderId, String receiverId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM Chat WHERE userId = ? AND ((senderId = ? AND receiverId = ?) OR (senderId = ? AND receiverId = ?)) AND read != 1", 5);
    _statement.bindLong(1, userId);
    bindText(_statement, 2, senderId);
    bindText(_statement, 3, receiverId);
    bindText(_statement, 4, receiverId);
    bindText(_statement, 5, senderId);
    return queryCount(_statement);
  }

  @Override
  public Friends getUser(String userId) {
    // The argument named userId is matched against the customerId column, not the userId column.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Friends WHERE customerId = ?", 1);
    bindText(_statement, 1, userId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // An empty result returns null before any column is read, and the finally block still closes
      // the cursor and releases the statement.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      final Friends _item = new Friends();
      _item.setCustomerId(_cursor.getString(_cursor.getColumnIndexOrThrow("customerId")));
      _item.setUserId(_cursor.getLong(_cursor.getColumnIndexOrThrow("userId")));
      _item.setId(_cursor.getLong(_cursor.getColumnIndexOrThrow("id")));
      _item.setFromUserId(_cursor.getLong(_cursor.getColumnIndexOrThrow("fromUserId")));
      _item.setToUserId(_cursor.getLong(_cursor.getColumnIndexOrThrow("toUserId")));
      _item.setStatus(_cursor.getInt(_cursor.getColumnIndexOrThrow("status")));
      _item.setName(_cursor.getString(_cursor.getColumnIndexOrThrow("name")));
      _item.setAdmin(_cursor.getInt(_cursor.getColumnIndexOrThrow("isAdmin")));
      _item.setGroupCreator(_cursor.getInt(_cursor.getColumnIndexOrThrow("isGroupCreator")));
      _item.setFollowing(_cursor.getLong(_cursor.getColumnIndexOrThrow("isFollowing")));
      _item.setProfileImage(_cursor.getString(_cursor.getColumnIndexOrThrow("profileImage")));
      _item.setCreatedAt(_cursor.getString(_cursor.getColumnIndexOrThrow("createdAt")));
      return _item;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private int queryCount(RoomSQLiteQuery statement) {
    final Cursor _cursor = __db.query(statement);
    try {
      // count(*) always yields one row; the 0 covers an empty cursor.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      statement.release();
    }
  }

  private List<Chat> queryChats(RoomSQLiteQuery statement) {
    final Cursor _cursor = __db.query(statement);
    try {
      // Sized from the cursor count so the list does not grow while it is filled.
      final List<Chat> _result = new ArrayList<Chat>(_cursor.getCount());
      // Column indexes are found by name for each row, so the column order of SELECT * does not
      // matter.
      while (_cursor.moveToNext()) {
        final Chat _item = new Chat();
        _item.setRowId(_cursor.getLong(_cursor.getColumnIndexOrThrow("rowId")));
        _item.setRoomId(_cursor.getString(_cursor.getColumnIndexOrThrow("roomId")));
        _item.setName(_cursor.getString(_cursor.getColumnIndexOrThrow("name")));
        _item.setProfileImage(_cursor.getString(_cursor.getColumnIndexOrThrow("profileImage")));
        _item.setSendBy(_cursor.getString(_cursor.getColumnIndexOrThrow("sendBy")));
        _item.setSenderId(_cursor.getString(_cursor.getColumnIndexOrThrow("senderId")));
        _item.setReceiverId(_cursor.getString(_cursor.getColumnIndexOrThrow("receiverId")));
        _item.setMessage(_cursor.getString(_cursor.getColumnIndexOrThrow("message")));
        _item.setLang(_cursor.getString(_cursor.getColumnIndexOrThrow("lang")));
        _item.setRead(_cursor.getInt(_cursor.getColumnIndexOrThrow("read")));
        _item.setFileType(_cursor.getInt(_cursor.getColumnIndexOrThrow("fileType")));
        _item.setLatitude(_cursor.getDouble(_cursor.getColumnIndexOrThrow("latitude")));
        _item.setLongitude(_cursor.getDouble(_cursor.getColumnIndexOrThrow("longitude")));
        _item.setMessageId(_cursor.getString(_cursor.getColumnIndexOrThrow("messageId")));
        _item.setGroupMessageId(_cursor.getLong(_cursor.getColumnIndexOrThrow("groupMessageId")));
        _item.setCreatedAt(_cursor.getString(_cursor.getColumnIndexOrThrow("createdAt")));
        _item.setUpdatedAt(_cursor.getString(_cursor.getColumnIndexOrThrow("updatedAt")));
        _item.setV(_cursor.getInt(_cursor.getColumnIndexOrThrow("v")));
        _item.setGroupParticipantId(_cursor.getLong(_cursor.getColumnIndexOrThrow("groupParticipantId")));
        _item.setGroupId(_cursor.getLong(_cursor.getColumnIndexOrThrow("groupId")));
        _item.setTranslatedMessage(_cursor.getString(_cursor.getColumnIndexOrThrow("translatedMessage")));
        _item.setUserId(_cursor.getLong(_cursor.getColumnIndexOrThrow("userId")));
        _item.setShowing(_cursor.getInt(_cursor.getColumnIndexOrThrow("isShowing")) != 0);
        _item.setGroupName(_cursor.getString(_cursor.getColumnIndexOrThrow("groupName")));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      statement.release();
    }
  }
}
