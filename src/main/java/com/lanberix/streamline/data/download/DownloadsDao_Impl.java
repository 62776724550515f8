/*
 * Stores and queries download records per server in the downloads table. Inserts and deletes run
 * as suspending transactions through CoroutinesRoom. The reads build a pooled RoomSQLiteQuery and
 * hand it to queryList or queryOne, which run it, convert each row with the private cursor
 * converter and release the query. updateStatusFor instead compiles a fresh statement and runs it
 * on the calling thread. Every list query sorts newest first by createdAt.
 */
package com.lanberix.streamline.data.download;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for the downloads table; the suspending methods run through CoroutinesRoom,
 * updateStatusFor blocks.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadsDao_Impl implements DownloadsDao {
  private final RoomDatabase __db;

  // Created once and reused by insert and insertAll.
  private final EntityInsertionAdapter<DownloadEntity> __insertionAdapterOfDownloadEntity;

  // Shared statements for deleteByURL and clearAll, acquired and released around each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByURL;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public DownloadsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadEntity = new EntityInsertionAdapter<DownloadEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a record that clashes with an existing row on a unique key replaces
        // that row rather than failing.
        return "INSERT OR REPLACE INTO `downloads` (`requestId`,`url`,`server`,`title`,`description`,`destinationAbsolutePath`,`showNotification`,`allowOnMobileNetwork`,`status`,`statusReason`,`createdAt`,`attempts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadEntity value) {
        stmt.bindLong(1, value.getRequestId());
        bindString(stmt, 2, value.getUrl());
        bindString(stmt, 3, value.getServer());
        bindString(stmt, 4, value.getTitle());
        bindString(stmt, 5, value.getDescription());
        bindString(stmt, 6, value.getDestinationAbsolutePath());
        // Booleans are stored as 1 or 0.
        stmt.bindLong(7, value.getShowNotification() ? 1 : 0);
        stmt.bindLong(8, value.getAllowOnMobileNetwork() ? 1 : 0);
        stmt.bindLong(9, value.getStatus());
        bindString(stmt, 10, value.getStatusReason());
        stmt.bindLong(11, value.getCreatedAt());
        stmt.bindLong(12, value.getAttempts());
      }
    };
    this.__preparedStmtOfDeleteByURL = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from downloads where server = ? and url = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from downloads";
        return _query;
      }
    };
  }

  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  // Commits only if the insert returns; an exception rolls back in endTransaction and reaches the
  // caller.
  @Override
  public Object insert(final DownloadEntity entity, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDownloadEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // All entities go in one transaction, so a failure on any of them rolls back the whole batch.
  @Override
  public Object insertAll(final List<DownloadEntity> entities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDownloadEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes only rows matching both server and url; a null argument binds NULL, which matches
  // nothing. The statement is released in finally after the transaction ends.
  @Override
  public Object deleteByURL(final String server, final String url,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByURL.acquire();
        bindString(_stmt, 1, server);
        bindString(_stmt, 2, url);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByURL.release(_stmt);
        }
      }
    }, continuation);
  }

  // Removes every row for all servers.
  @Override
  public Object clearAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, continuation);
  }

  // Blocks the calling thread, so it first asserts that it is not inside a suspending transaction.
  // The placeholder list grows with ids: for ids [7, 9] the SQL is update downloads set status = ?
  // where requestId in (?,?), with status at index 1 and the ids at 2 and 3. The statement is
  // compiled fresh on each call because its text depends on the list size.
  @Override
  public void updateStatusFor(final List<Long> ids, final int status) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("update downloads set status = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" where requestId in (");
    // An empty list gives in (), which SQLite treats as matching no row, so nothing is updated.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Index 1 is fixed for status, so the ids always start at 2 whatever the list size.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    for (Long _item : ids) {
      // A null id binds NULL, which never equals any requestId, so it changes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rows of one server, newest createdAt first; a null server matches nothing and yields an empty
  // list.
  @Override
  public Object queryForAll(final String server,
      final Continuation<? super List<DownloadEntity>> continuation) {
    final String _sql = "select * from downloads where server = ? order by createdAt desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, server);
    return queryList(_statement, continuation);
  }

  // Every row across all servers, newest first.
  @Override
  public Object queryForAll(final Continuation<? super List<DownloadEntity>> continuation) {
    final String _sql = "select * from downloads order by createdAt desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryList(_statement, continuation);
  }

  // The server binds at index 1 and the statuses from 2 on, so the query needs 1 + n arguments.
  // Statuses [2, 8] give ... status in (?,?), bound to server, 2 and 8. A null status binds NULL
  // and matches no row.
  @Override
  public Object queryForAll(final String server, final List<Integer> statuses,
      final Continuation<? super List<DownloadEntity>> continuation) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("select * from downloads where server = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" and status in (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") order by createdAt desc");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    bindString(_statement, 1, server);
    int _argIndex = 2;
    for (Integer _item : statuses) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return queryList(_statement, continuation);
  }

  // The comparison is strict: with startFrom 1000, a row created at 1000 is left out and one
  // created at 1001 is kept.
  @Override
  public Object queryForAllSince(final String server, final long startFrom,
      final Continuation<? super List<DownloadEntity>> continuation) {
    final String _sql = "select * from downloads where server = ? and createdAt > ? order by createdAt desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindString(_statement, 1, server);
    _statement.bindLong(2, startFrom);
    return queryList(_statement, continuation);
  }

  // If the pair occurs in several rows, the newest by createdAt wins; returns null when none
  // matches.
  @Override
  public Object findByURL(final String server, final String url,
      final Continuation<? super DownloadEntity> continuation) {
    final String _sql = "select * from downloads where server = ? and url = ? order by createdAt desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindString(_statement, 1, server);
    bindString(_statement, 2, url);
    return queryOne(_statement, continuation);
  }

  // Same newest-first, single-row rule as findByURL, keyed on requestId; returns null when absent.
  @Override
  public Object findByRequestId(final long requestId,
      final Continuation<? super DownloadEntity> continuation) {
    final String _sql = "select * from downloads where requestId = ? order by createdAt desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, requestId);
    return queryOne(_statement, continuation);
  }

  // Shared runner for the list queries. The caller acquires and binds the statement, and this
  // method runs it as a suspending read and releases it in finally, so the statement must not be
  // reused after it is passed in. No rows gives an empty list.
  private Object queryList(final RoomSQLiteQuery _statement,
      final Continuation<? super List<DownloadEntity>> continuation) {
    return CoroutinesRoom.execute(__db, false, new Callable<List<DownloadEntity>>() {
      @Override
      public List<DownloadEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_ComLanberixStreamlineDataDownloadDownloadEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Like queryList, but keeps only the first row, or returns null when the cursor is empty.
  private Object queryOne(final RoomSQLiteQuery _statement,
      final Continuation<? super DownloadEntity> continuation) {
    return CoroutinesRoom.execute(__db, false, new Callable<DownloadEntity>() {
      @Override
      public DownloadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final DownloadEntity _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ComLanberixStreamlineDataDownloadDownloadEntity(_cursor);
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

  // A missing column (index -1) yields null for strings and 0 or false otherwise.
  private DownloadEntity __entityCursorConverter_ComLanberixStreamlineDataDownloadDownloadEntity(
      Cursor cursor) {
    final int _cursorIndexOfRequestId = cursor.getColumnIndex("requestId");
    final int _cursorIndexOfUrl = cursor.getColumnIndex("url");
    final int _cursorIndexOfServer = cursor.getColumnIndex("server");
    final int _cursorIndexOfTitle = cursor.getColumnIndex("title");
    final int _cursorIndexOfDescription = cursor.getColumnIndex("description");
    final int _cursorIndexOfDestinationAbsolutePath = cursor.getColumnIndex("destinationAbsolutePath");
    final int _cursorIndexOfShowNotification = cursor.getColumnIndex("showNotification");
    final int _cursorIndexOfAllowOnMobileNetwork = cursor.getColumnIndex("allowOnMobileNetwork");
    final int _cursorIndexOfStatus = cursor.getColumnIndex("status");
    final int _cursorIndexOfStatusReason = cursor.getColumnIndex("statusReason");
    final int _cursorIndexOfCreatedAt = cursor.getColumnIndex("createdAt");
    final int _cursorIndexOfAttempts = cursor.getColumnIndex("attempts");
    final long _tmpRequestId = _cursorIndexOfRequestId == -1 ? 0 : cursor.getLong(_cursorIndexOfRequestId);
    final String _tmpUrl = readString(cursor, _cursorIndexOfUrl);
    final String _tmpServer = readString(cursor, _cursorIndexOfServer);
    final String _tmpTitle = readString(cursor, _cursorIndexOfTitle);
    final String _tmpDescription = readString(cursor, _cursorIndexOfDescription);
    final String _tmpDestinationAbsolutePath = readString(cursor, _cursorIndexOfDestinationAbsolutePath);
    // Any non-zero stored value reads as true, matching the 1 or 0 that the insert binds.
    final boolean _tmpShowNotification = _cursorIndexOfShowNotification != -1 && cursor.getInt(_cursorIndexOfShowNotification) != 0;
    final boolean _tmpAllowOnMobileNetwork = _cursorIndexOfAllowOnMobileNetwork != -1 && cursor.getInt(_cursorIndexOfAllowOnMobileNetwork) != 0;
    final int _tmpStatus = _cursorIndexOfStatus == -1 ? 0 : cursor.getInt(_cursorIndexOfStatus);
    final String _tmpStatusReason = readString(cursor, _cursorIndexOfStatusReason);
    final long _tmpCreatedAt = _cursorIndexOfCreatedAt == -1 ? 0 : cursor.getLong(_cursorIndexOfCreatedAt);
    final int _tmpAttempts = _cursorIndexOfAttempts == -1 ? 0 : cursor.getInt(_cursorIndexOfAttempts);
    return new DownloadEntity(_tmpRequestId,_tmpUrl,_tmpServer,_tmpTitle,_tmpDescription,_tmpDestinationAbsolutePath,_tmpShowNotification,_tmpAllowOnMobileNetwork,_tmpStatus,_tmpStatusReason,_tmpCreatedAt,_tmpAttempts);
  }

  // Returns null for both an absent column and a NULL value.
  private static String readString(Cursor cursor, int index) {
    if (index == -1 || cursor.isNull(index)) {
      return null;
    }
    return cursor.getString(index);
  }
}
