/*
 * Keeps a hash and an array of rules for each server in the global_scripts table. The three entity
 * writes go through the private write helper, which wraps a Runnable in an explicit transaction
 * inside CoroutinesRoom.execute, while clear manages its shared statement itself. Reads acquire a
 * pooled query and run it through DBUtil.query. They turn rows into entities with the cursor
 * converter, which passes the stored rules string back through RoomEntityConverters.
 */
package com.lanberix.streamline.data.global_scripts.db;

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

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for the global_scripts table (one row per server); every public method
 * suspends through CoroutinesRoom. The rules column holds the JSON written by
 * RoomEntityConverters.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GlobalScriptsDao_Impl implements GlobalScriptsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GlobalScriptEntity> __insertionAdapterOfGlobalScriptEntity;

  // Turns the rules array into the stored string and back; shared by bindColumns and the cursor
  // converter.
  private final RoomEntityConverters __roomEntityConverters = new RoomEntityConverters();

  private final EntityDeletionOrUpdateAdapter<GlobalScriptEntity> __deletionAdapterOfGlobalScriptEntity;

  private final EntityDeletionOrUpdateAdapter<GlobalScriptEntity> __updateAdapterOfGlobalScriptEntity;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public GlobalScriptsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGlobalScriptEntity = new EntityInsertionAdapter<GlobalScriptEntity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, when the new row clashes with an existing one on a unique key, the old
        // row is replaced instead of the insert failing.
        return "INSERT OR REPLACE INTO `global_scripts` (`server`,`hash`,`rules`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GlobalScriptEntity value) {
        bindColumns(stmt, value);
      }
    };
    this.__deletionAdapterOfGlobalScriptEntity = new EntityDeletionOrUpdateAdapter<GlobalScriptEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the entity's server matters; hash and rules are ignored when deleting.
        return "DELETE FROM `global_scripts` WHERE `server` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GlobalScriptEntity value) {
        bindString(stmt, 1, value.getServer());
      }
    };
    this.__updateAdapterOfGlobalScriptEntity = new EntityDeletionOrUpdateAdapter<GlobalScriptEntity>(__db) {
      @Override
      public String createQuery() {
        // The server is bound both as the new value at placeholder 1 and in WHERE at placeholder
        // 4, so the key stays the same. OR ABORT makes a constraint clash throw and undo the
        // statement, and a server with no row changes nothing.
        return "UPDATE OR ABORT `global_scripts` SET `server` = ?,`hash` = ?,`rules` = ? WHERE `server` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GlobalScriptEntity value) {
        bindColumns(stmt, value);
        bindString(stmt, 4, value.getServer());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM global_scripts";
        return _query;
      }
    };
  }

  // Binds placeholders 1 to 3 in the column order shared by the INSERT and UPDATE queries. The
  // rules array is first turned into a string, and a null result is stored as SQL NULL.
  private void bindColumns(SupportSQLiteStatement stmt, GlobalScriptEntity value) {
    bindString(stmt, 1, value.getServer());
    bindString(stmt, 2, value.getHash());
    bindString(stmt, 3, __roomEntityConverters.toGlobalScriptRulesJson(value.getRules()));
  }

  // Maps a null string to bindNull, so it is stored as SQL NULL.
  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  // Shared transaction wrapper for insertOrReplace, update and delete. The action runs inside the
  // transaction; if it throws, setTransactionSuccessful is skipped, so endTransaction rolls back
  // and the exception reaches the caller.
  private Object write(final Runnable action, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          action.run();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Goes through write, so the insert shares its commit-or-rollback handling.
  @Override
  public Object insertOrReplace(final GlobalScriptEntity entity,
      final Continuation<? super Unit> continuation) {
    return write(new Runnable() {
      @Override
      public void run() {
        __insertionAdapterOfGlobalScriptEntity.insert(entity);
      }
    }, continuation);
  }

  // The changed-row count from handle is discarded, so updating a server with no row finishes
  // without error.
  @Override
  public Object update(final GlobalScriptEntity entity, final Continuation<? super Unit> continuation) {
    return write(new Runnable() {
      @Override
      public void run() {
        __updateAdapterOfGlobalScriptEntity.handle(entity);
      }
    }, continuation);
  }

  // Deletes by server alone; a server with no row leaves the table as it is.
  @Override
  public Object delete(final GlobalScriptEntity entity, final Continuation<? super Unit> continuation) {
    return write(new Runnable() {
      @Override
      public void run() {
        __deletionAdapterOfGlobalScriptEntity.handle(entity);
      }
    }, continuation);
  }

  // Kept outside write because the shared statement must be acquired first and released in finally
  // after the transaction ends, even on failure.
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

  // The array is sized from the cursor count and filled in cursor order; an empty table gives a
  // zero-length array, not null.
  @Override
  public Object getAll(final Continuation<? super GlobalScriptEntity[]> continuation) {
    final String _sql = "SELECT * FROM global_scripts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<GlobalScriptEntity[]>() {
      @Override
      public GlobalScriptEntity[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final GlobalScriptEntity[] _result = new GlobalScriptEntity[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            _result[_index] = __entityCursorConverter_ComLanberixStreamlineDataGlobalScriptsDbGlobalScriptEntity(_cursor);
            _index ++;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns null when the server has no row, although the Kotlin type is non-null.
  @Override
  public Object getByServer(final String server,
      final Continuation<? super GlobalScriptEntity> continuation) {
    // A null server binds NULL and matches nothing, giving the null result.
    final String _sql = "SELECT * FROM global_scripts WHERE server = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, server);
    return CoroutinesRoom.execute(__db, false, new Callable<GlobalScriptEntity>() {
      @Override
      public GlobalScriptEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final GlobalScriptEntity _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ComLanberixStreamlineDataGlobalScriptsDbGlobalScriptEntity(_cursor);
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

  // COUNT() always yields one row, so the 0 fallback only guards the cursor; a null server counts
  // 0.
  @Override
  public Object countByServer(final String server, final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT COUNT() FROM global_scripts WHERE server = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, server);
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

  // Returns null when the server has no row, although the Kotlin type is non-null.
  @Override
  public Object getHash(final String server, final Continuation<? super String> continuation) {
    // Also returns null when the row exists but its hash is NULL. DISTINCT collapses repeated
    // hashes, and only the first value is read.
    final String _sql = "SELECT DISTINCT hash FROM global_scripts WHERE server = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, server);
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

  private GlobalScriptEntity __entityCursorConverter_ComLanberixStreamlineDataGlobalScriptsDbGlobalScriptEntity(
      Cursor cursor) {
    final int _cursorIndexOfServer = cursor.getColumnIndex("server");
    final int _cursorIndexOfHash = cursor.getColumnIndex("hash");
    final int _cursorIndexOfRules = cursor.getColumnIndex("rules");
    final String _tmpServer = readString(cursor, _cursorIndexOfServer);
    final String _tmpHash = readString(cursor, _cursorIndexOfHash);
    // The rules text, null when absent or NULL, is handed to the converter as it is, so the
    // converter alone decides what a missing value becomes.
    final GlobalScriptRuleEntity[] _tmpRules = __roomEntityConverters.fromGlobalScriptRulesString(
        readString(cursor, _cursorIndexOfRules));
    return new GlobalScriptEntity(_tmpServer,_tmpHash,_tmpRules);
  }

  // Returns null for an absent column and for a NULL value.
  private static String readString(Cursor cursor, int index) {
    if (index == -1 || cursor.isNull(index)) {
      return null;
    }
    return cursor.getString(index);
  }
}
