/*
 * Reads and writes report rows in the co_report table. Each write wraps one adapter or shared
 * statement in an explicit transaction inside CoroutinesRoom.execute. Each read acquires a pooled
 * RoomSQLiteQuery, runs it through DBUtil.query and converts rows with the private cursor
 * converter. Insert and update share bindColumns, so columns 1 to 6 bind the same way in both
 * statements, with the id bound after them. Lookups by alias return only the first matching row,
 * and getLastHash picks the row with the latest date.
 */
package com.lanberix.streamline.data.co_report.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanberix.streamline.data.db.RoomEntityConverters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for the co_report table; every public method suspends through CoroutinesRoom.
 * The date column holds epoch milliseconds through RoomEntityConverters.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class COReportsDao_Impl implements COReportsDao {
  private final RoomDatabase __db;

  // Created once per DAO and reused by every insertOrReplace call.
  private final EntityInsertionAdapter<COReportEntity> __insertionAdapterOfCOReportEntity;

  // Converts Date to and from the long kept in the date column, both when binding and when reading
  // rows.
  private final RoomEntityConverters __roomEntityConverters = new RoomEntityConverters();

  private final EntityDeletionOrUpdateAdapter<COReportEntity> __deletionAdapterOfCOReportEntity;

  private final EntityDeletionOrUpdateAdapter<COReportEntity> __updateAdapterOfCOReportEntity;

  // Shared DELETE statement for clear, acquired and released around each use.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public COReportsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCOReportEntity = new EntityInsertionAdapter<COReportEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0): a new entity (id 0) inserts a NULL key, so SQLite assigns the next id.
        return "INSERT OR REPLACE INTO `co_report` (`hash`,`type`,`name`,`alias`,`date`,`data`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, COReportEntity value) {
        bindColumns(stmt, value);
        // The id binds to the seventh placeholder, after the six columns that bindColumns fills.
        // With id 5, the OR REPLACE clause swaps out an existing row 5 instead of failing.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__deletionAdapterOfCOReportEntity = new EntityDeletionOrUpdateAdapter<COReportEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only, so an entity whose id has no row deletes nothing and raises no
        // error.
        return "DELETE FROM `co_report` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, COReportEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfCOReportEntity = new EntityDeletionOrUpdateAdapter<COReportEntity>(__db) {
      @Override
      public String createQuery() {
        // Both SET id and WHERE id get the entity's own id, so the key never changes. Should the
        // new values clash with another row on a unique constraint, OR REPLACE removes that other
        // row instead of aborting the update.
        return "UPDATE OR REPLACE `co_report` SET `hash` = ?,`type` = ?,`name` = ?,`alias` = ?,`date` = ?,`data` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, COReportEntity value) {
        bindColumns(stmt, value);
        stmt.bindLong(7, value.getId());
        stmt.bindLong(8, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM co_report";
        return _query;
      }
    };
  }

  // Fills placeholders 1 to 6 in the column order shared by the INSERT and UPDATE queries, so
  // changing that order means changing both queries. A null that the converter returns for the
  // date is bound as SQL NULL.
  private void bindColumns(SupportSQLiteStatement stmt, COReportEntity value) {
    bindString(stmt, 1, value.getHash());
    bindString(stmt, 2, value.getType());
    bindString(stmt, 3, value.getName());
    bindString(stmt, 4, value.getAlias());
    final Long _tmp = __roomEntityConverters.dateToTimestamp(value.getDate());
    if (_tmp == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindLong(5, _tmp);
    }
    bindString(stmt, 6, value.getData());
  }

  // Maps a null string to bindNull, so a missing field is stored as SQL NULL.
  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  // Runs as a suspending call through CoroutinesRoom.execute. setTransactionSuccessful is reached
  // only when the insert returns, so an exception rolls the transaction back in endTransaction and
  // propagates to the caller.
  @Override
  public Object insertOrReplace(final COReportEntity entity, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCOReportEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // handle returns the number of changed rows, which is discarded here, so updating an entity
  // whose id has no row finishes silently.
  @Override
  public Object update(final COReportEntity entity, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfCOReportEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final COReportEntity entity, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfCOReportEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // The shared statement is acquired before the transaction and released in finally after
  // endTransaction, so it returns for reuse even when the delete throws.
  @Override
  public Object clear(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, continuation);
  }

  // The list is presized from the cursor count, and an empty table yields an empty list, never
  // null. Without ORDER BY, the row order is whatever SQLite returns. The pooled query is released
  // in finally, so it must not be used after this call.
  @Override
  public Object getAll(final Continuation<? super List<COReportEntity>> continuation) {
    final String _sql = "SELECT * FROM co_report";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<COReportEntity>>() {
      @Override
      public List<COReportEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<COReportEntity> _result = new ArrayList<COReportEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_ComLanberixStreamlineDataCoReportDbCOReportEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Reads only the first row, so if several rows share the alias, which id comes back is not
  // fixed. No match yields null, and so does a null alias, because alias = NULL is never true in
  // SQL.
  @Override
  public Object getIdByAlias(final String alias, final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT co_report.id from co_report where co_report.alias = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, alias);
    return CoroutinesRoom.execute(__db, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getInt(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Same single-row rule as getIdByAlias, but converts the whole row; returns null when nothing
  // matches.
  @Override
  public Object getByAlias(final String alias, final Continuation<? super COReportEntity> continuation) {
    final String _sql = "SELECT * from co_report where co_report.alias = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, alias);
    return CoroutinesRoom.execute(__db, false, new Callable<COReportEntity>() {
      @Override
      public COReportEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final COReportEntity _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ComLanberixStreamlineDataCoReportDbCOReportEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // COUNT always returns one row, so the 0 fallback only guards the cursor. A null alias counts 0
  // because alias = NULL matches no row. With three rows aliased "daily", passing "daily" gives 3.
  @Override
  public Object countByAlias(final String alias, final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT count(co_report.alias) from co_report where co_report.alias = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, alias);
    return CoroutinesRoom.execute(__db, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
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
    }, continuation);
  }

  // Takes the hash of the row with the greatest date. SQLite sorts NULL dates lowest, so under
  // DESC they come last and are picked only when no row has a date. An empty table, or a null hash
  // in that row, yields null.
  @Override
  public Object getLastHash(final Continuation<? super String> continuation) {
    final String _sql = "SELECT co_report.hash from co_report ORDER BY co_report.date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final String _result;
          if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // A missing column (index -1) yields null for strings and 0 for numbers instead of throwing.
  private COReportEntity __entityCursorConverter_ComLanberixStreamlineDataCoReportDbCOReportEntity(
      Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfHash = cursor.getColumnIndex("hash");
    final int _cursorIndexOfType = cursor.getColumnIndex("type");
    final int _cursorIndexOfName = cursor.getColumnIndex("name");
    final int _cursorIndexOfAlias = cursor.getColumnIndex("alias");
    final int _cursorIndexOfDate = cursor.getColumnIndex("date");
    final int _cursorIndexOfData = cursor.getColumnIndex("data");
    final String _tmpHash = readString(cursor, _cursorIndexOfHash);
    final String _tmpType = readString(cursor, _cursorIndexOfType);
    final String _tmpName = readString(cursor, _cursorIndexOfName);
    final String _tmpAlias = readString(cursor, _cursorIndexOfAlias);
    // A null date is still passed to the converter, as null, so the converter's result decides
    // what the entity holds.
    final Date _tmpDate;
    if (_cursorIndexOfDate == -1 || cursor.isNull(_cursorIndexOfDate)) {
      _tmpDate = __roomEntityConverters.fromTimestamp(null);
    } else {
      _tmpDate = __roomEntityConverters.fromTimestamp(cursor.getLong(_cursorIndexOfDate));
    }
    final String _tmpData = readString(cursor, _cursorIndexOfData);
    final COReportEntity _entity = new COReportEntity(_tmpHash,_tmpType,_tmpName,_tmpAlias,_tmpDate,_tmpData);
    // The id is not a constructor argument and is set afterwards; without an id column the entity
    // keeps whatever id its constructor gives.
    if (_cursorIndexOfId != -1) {
      _entity.setId(cursor.getInt(_cursorIndexOfId));
    }
    return _entity;
  }

  // Returns null both for a column absent from the cursor and for a NULL value.
  private static String readString(Cursor cursor, int index) {
    if (index == -1 || cursor.isNull(index)) {
      return null;
    }
    return cursor.getString(index);
  }
}
