/*
 * Reads and writes rows of the related_attrs table, each call running as a suspending operation
 * through CoroutinesRoom.execute. The write paths run inside an explicit transaction that commits
 * only when the statement finishes: both insertOrReplace overloads use one shared insertion
 * adapter, and makeUnreliable uses one shared update statement. The read paths bind their
 * arguments into a pooled RoomSQLiteQuery, walk the resulting Cursor and release both when done.
 * Full rows are turned into RelatedAttrsEntity objects by a single private converter, while
 * isReliable reads just one column.
 */
package com.lanberix.streamline.data.related_attrs.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RelatedAttrsDao_Impl implements RelatedAttrsDao {
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and its binder; both insertOrReplace overloads go
  // through it, so a row that clashes with an existing key or unique constraint replaces the old
  // row instead of failing.
  private final EntityInsertionAdapter<RelatedAttrsEntity> __insertionAdapterOfRelatedAttrsEntity;

  // Reusable UPDATE statement for makeUnreliable; each use must pair acquire() with release() so
  // the statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfMakeUnreliable;

  public RelatedAttrsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRelatedAttrsEntity = new EntityInsertionAdapter<RelatedAttrsEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes below: server is 1, modelId 2, recordId 3,
        // relatedItemId 4, relatedModelId 5 and isReliable 6.
        return "INSERT OR REPLACE INTO `related_attrs`(`server`,`modelId`,`recordId`,`relatedItemId`,`relatedModelId`,`isReliable`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RelatedAttrsEntity value) {
        // A null server is stored as SQL NULL. The lookups below compare with "server = ?", and
        // NULL = NULL is not true in SQL, so such rows are never found by server.
        if (value.getServer() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getServer());
        }
        stmt.bindLong(2, value.getModelId());
        stmt.bindLong(3, value.getRecordId());
        stmt.bindLong(4, value.getRelatedItemId());
        stmt.bindLong(5, value.getRelatedModelId());
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the converter reads any
        // nonzero value back as true.
        final int _tmp;
        _tmp = value.isReliable() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__preparedStmtOfMakeUnreliable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the flag on every row for the given server and relatedModelId, whatever their
        // modelId, recordId or relatedItemId.
        final String _query = "UPDATE related_attrs SET isReliable = 0 WHERE server = ? AND relatedModelId = ?";
        return _query;
      }
    };
  }

  // Inserts one entity; the true argument tells Room this call is a write inside a transaction.
  @Override
  public Object insertOrReplace(final RelatedAttrsEntity entity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRelatedAttrsEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // The whole list goes into one transaction, so either every row is written or none is; an empty
  // list commits an empty transaction.
  @Override
  public Object insertOrReplace(final List<RelatedAttrsEntity> entities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRelatedAttrsEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object makeUnreliable(final String server, final int relatedModelId,
      final Continuation<? super Unit> continuation) {
    // The statement is acquired and bound when the method is called, and released only after the
    // update has run inside the callable.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMakeUnreliable.acquire();
    int _argIndex = 1;
    if (server == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, server);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, relatedModelId);
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released after endTransaction so the shared statement is free again only once its
          // transaction is over.
          __preparedStmtOfMakeUnreliable.release(_stmt);
        }
      }
    }, continuation);
  }

  // Returns the single row matching all five key values, or null when none matches.
  @Override
  public Object get(final String server, final int modelId, final int recordId,
      final long relatedItemId, final int relatedModelId,
      final Continuation<? super RelatedAttrsEntity> continuation) {
    final String _sql = "SELECT * FROM related_attrs WHERE server = ? AND modelId = ? AND recordId = ? AND relatedItemId = ? AND relatedModelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    if (server == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, server);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, modelId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, recordId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, relatedItemId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, relatedModelId);
    // False means this read does not open a transaction.
    return CoroutinesRoom.execute(__db, false, new Callable<RelatedAttrsEntity>() {
      @Override
      public RelatedAttrsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final RelatedAttrsEntity _result;
          // Only the first row is mapped; any further matches are ignored.
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ComLanberixStreamlineDataRelated_attrsDbRelatedAttrsEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the pooled query object; the query must not be used after this.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns every row for the server and relatedModelId; when nothing matches, the result is an
  // empty list, not null.
  @Override
  public Object getAll(final String server, final int relatedModelId,
      final Continuation<? super List<RelatedAttrsEntity>> continuation) {
    final String _sql = "SELECT * FROM related_attrs WHERE server = ? AND relatedModelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (server == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, server);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, relatedModelId);
    return CoroutinesRoom.execute(__db, false, new Callable<List<RelatedAttrsEntity>>() {
      @Override
      public List<RelatedAttrsEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // The list is sized from the row count so it does not grow while rows are added.
          final List<RelatedAttrsEntity> _result = new ArrayList<RelatedAttrsEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RelatedAttrsEntity _item;
            _item = __entityCursorConverter_ComLanberixStreamlineDataRelated_attrsDbRelatedAttrsEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns null when no row matches. Otherwise it returns true or false from the stored flag; for
  // example, a stored 1 gives true and 0 gives false.
  @Override
  public Object isReliable(final String server, final int modelId, final int recordId,
      final long relatedItemId, final int relatedModelId,
      final Continuation<? super Boolean> continuation) {
    final String _sql = "SELECT isReliable FROM related_attrs WHERE server = ? AND modelId = ? AND recordId = ? AND relatedItemId = ? AND relatedModelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    if (server == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, server);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, modelId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, recordId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, relatedItemId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, relatedModelId);
    return CoroutinesRoom.execute(__db, false, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Boolean _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            // A NULL in the column gives a null result rather than false.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            if(_tmp == null) {
              _result = null;
            } else {
              _result = _tmp != 0;
            }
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

  // Finds each column by name and falls back to a default when a column is missing from the
  // cursor: null for server, 0 for the ids and false for isReliable. This lets the same converter
  // handle any projection.
  private RelatedAttrsEntity __entityCursorConverter_ComLanberixStreamlineDataRelated_attrsDbRelatedAttrsEntity(
      Cursor cursor) {
    final int _cursorIndexOfServer = cursor.getColumnIndex("server");
    final int _cursorIndexOfModelId = cursor.getColumnIndex("modelId");
    final int _cursorIndexOfRecordId = cursor.getColumnIndex("recordId");
    final int _cursorIndexOfRelatedItemId = cursor.getColumnIndex("relatedItemId");
    final int _cursorIndexOfRelatedModelId = cursor.getColumnIndex("relatedModelId");
    final int _cursorIndexOfIsReliable = cursor.getColumnIndex("isReliable");
    final String _tmpServer;
    if (_cursorIndexOfServer == -1) {
      _tmpServer = null;
    } else {
      _tmpServer = cursor.getString(_cursorIndexOfServer);
    }
    final int _tmpModelId;
    if (_cursorIndexOfModelId == -1) {
      _tmpModelId = 0;
    } else {
      _tmpModelId = cursor.getInt(_cursorIndexOfModelId);
    }
    final int _tmpRecordId;
    if (_cursorIndexOfRecordId == -1) {
      _tmpRecordId = 0;
    } else {
      _tmpRecordId = cursor.getInt(_cursorIndexOfRecordId);
    }
    final long _tmpRelatedItemId;
    if (_cursorIndexOfRelatedItemId == -1) {
      _tmpRelatedItemId = 0L;
    } else {
      _tmpRelatedItemId = cursor.getLong(_cursorIndexOfRelatedItemId);
    }
    final int _tmpRelatedModelId;
    if (_cursorIndexOfRelatedModelId == -1) {
      _tmpRelatedModelId = 0;
    } else {
      _tmpRelatedModelId = cursor.getInt(_cursorIndexOfRelatedModelId);
    }
    final boolean _tmpIsReliable;
    if (_cursorIndexOfIsReliable == -1) {
      _tmpIsReliable = false;
    } else {
      final int _tmp;
      _tmp = cursor.getInt(_cursorIndexOfIsReliable);
      _tmpIsReliable = _tmp != 0;
    }
    final RelatedAttrsEntity _entity = new RelatedAttrsEntity(_tmpServer,_tmpModelId,_tmpRecordId,_tmpRelatedItemId,_tmpRelatedModelId,_tmpIsReliable);
    return _entity;
  }
}
