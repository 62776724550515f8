/*
 * Stores, removes and looks up job rows in the Room `jobs` table, where tableId is the primary key
 * and reads go by the id and groupId pair. Every method first asserts it is not running inside a
 * suspending transaction. Each write runs in its own transaction on the shared RoomDatabase.
 * Single-entity writes go through entity adapters, while the bulk deletes reuse a
 * SharedSQLiteStatement that is acquired, bound, run and then released in a finally block. Reads
 * take a pooled RoomSQLiteQuery, run it through DBUtil.query and map rows with the private cursor
 * converter.
 */
package com.lanberix.streamline.data.job;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room data access for the jobs table. The methods are blocking, so callers run them off the
 * main thread.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JobsDao_Impl implements JobsDao {
  // Database that every statement and transaction here goes through.
  private final RoomDatabase __db;

  // Binds a JobEntity into the INSERT OR REPLACE statement, one value per column.
  private final EntityInsertionAdapter<JobEntity> __insertionAdapterOfJobEntity;

  // Deletes the row whose tableId matches the entity's.
  private final EntityDeletionOrUpdateAdapter<JobEntity> __deletionAdapterOfJobEntity;

  // Cached statement: acquire hands it out and release returns it for the next call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllByGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public JobsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfJobEntity = new EntityInsertionAdapter<JobEntity>(__db) {
      @Override
      public String createQuery() {
        // tableId is derived from id and groupId, so enqueueing the same job again replaces its
        // row.
        return "INSERT OR REPLACE INTO `jobs` (`tableId`,`id`,`groupId`,`requestId`,`hash`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JobEntity value) {
        // Parameter indexes are 1-based and follow the column list in the query: tableId, id,
        // groupId, requestId, hash.
        stmt.bindLong(1, value.getTableId());
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getGroupId());
        // requestId may be null, and it is written as SQL NULL through bindNull.
        if (value.getRequestId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getRequestId());
        }
        stmt.bindLong(5, value.getHash());
      }
    };
    this.__deletionAdapterOfJobEntity = new EntityDeletionOrUpdateAdapter<JobEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `jobs` WHERE `tableId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JobEntity value) {
        // Only the key is bound, so the entity's other fields play no part in which row is
        // removed.
        stmt.bindLong(1, value.getTableId());
      }
    };
    this.__preparedStmtOfDeleteAllByGroup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM jobs WHERE groupId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM jobs";
        return _query;
      }
    };
  }

  @Override
  public void insert(final JobEntity entity) {
    // Room's guard that this blocking call is not made from inside a coroutine transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With REPLACE, a row already holding the same tableId is dropped first, so inserting the
      // same job twice leaves one row.
      __insertionAdapterOfJobEntity.insert(entity);
      // Without this mark, endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final JobEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A tableId with no row deletes nothing and raises no error.
      __deletionAdapterOfJobEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllByGroup(final int groupId) {
    __db.assertNotSuspendingTransaction();
    // Bindings live on the statement, so binding before the transaction begins is fine.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllByGroup.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, groupId);
    __db.beginTransaction();
    try {
      // The number of deleted rows is discarded; an unknown groupId just deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, on failure too, so the shared statement is free for
      // the next caller.
      __preparedStmtOfDeleteAllByGroup.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned to the shared holder even when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns null when no row matches the pair.
  @Override
  public JobEntity queryById(final int id, final int groupId) {
    // LIMIT 1 maps a single row. If several rows share id and groupId, which one is returned is
    // not set, since there is no ORDER BY.
    final String _sql = "SELECT * FROM jobs WHERE id = ? AND groupId = ? LIMIT 1";
    // 2 is the number of placeholders bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final JobEntity _result;
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_ComLanberixStreamlineDataJobJobEntity(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query to Room's pool, so it must not be used after this.
      _statement.release();
    }
  }

  @Override
  public int getCountById(final int id, final int groupId) {
    final String _sql = "SELECT COUNT(*) FROM jobs WHERE id = ? AND groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // COUNT(*) always yields one row, for example 2 when two rows match or 0 when none do.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // A missing column (index -1) yields null for strings and 0 for numbers instead of throwing.
  private JobEntity __entityCursorConverter_ComLanberixStreamlineDataJobJobEntity(Cursor cursor) {
    // Columns are found by name, so their order in SELECT * does not matter.
    final int _cursorIndexOfTableId = cursor.getColumnIndex("tableId");
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfGroupId = cursor.getColumnIndex("groupId");
    final int _cursorIndexOfRequestId = cursor.getColumnIndex("requestId");
    final int _cursorIndexOfHash = cursor.getColumnIndex("hash");
    final int _tmpId;
    if (_cursorIndexOfId == -1) {
      _tmpId = 0;
    } else {
      _tmpId = cursor.getInt(_cursorIndexOfId);
    }
    final int _tmpGroupId;
    if (_cursorIndexOfGroupId == -1) {
      _tmpGroupId = 0;
    } else {
      _tmpGroupId = cursor.getInt(_cursorIndexOfGroupId);
    }
    final String _tmpRequestId;
    if (_cursorIndexOfRequestId == -1) {
      _tmpRequestId = null;
    } else {
      _tmpRequestId = cursor.getString(_cursorIndexOfRequestId);
    }
    final long _tmpHash;
    if (_cursorIndexOfHash == -1) {
      _tmpHash = 0;
    } else {
      _tmpHash = cursor.getLong(_cursorIndexOfHash);
    }
    // tableId is not a constructor argument. It is set afterwards, and only when the column is
    // present.
    final JobEntity _entity = new JobEntity(_tmpId,_tmpGroupId,_tmpRequestId,_tmpHash);
    if (_cursorIndexOfTableId != -1) {
      _entity.setTableId(cursor.getInt(_cursorIndexOfTableId));
    }
    return _entity;
  }
}
