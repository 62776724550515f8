/*
 * Stores translations and their hashes for each server and modelId in two tables, translations and
 * translations_hashes, with each call running as a suspending operation through
 * CoroutinesRoom.execute. Each table has its own INSERT OR REPLACE adapter, and every write runs
 * in a transaction that commits only if the insert finishes. The reads bind their arguments into
 * pooled RoomSQLiteQuery objects and release them after closing the cursor. Rows from the two
 * tables are mapped by two private converters: exists and get read translations, while getAll
 * reads translations_hashes.
 */
package com.lanberix.streamline.data.translation.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TranslationsDao_Impl implements TranslationsDao {
  private final RoomDatabase __db;

  // Writer for the translations table, shared by the single-entity and list insertOrReplace
  // overloads.
  private final EntityInsertionAdapter<TranslationEntity> __insertionAdapterOfTranslationEntity;

  // Writer for the translations_hashes table, used by the hash overload of insertOrReplace and by
  // insertOrReplaceHashes.
  private final EntityInsertionAdapter<TranslationHashEntity> __insertionAdapterOfTranslationHashEntity;

  public TranslationsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTranslationEntity = new EntityInsertionAdapter<TranslationEntity>(__db) {
      @Override
      public String createQuery() {
        // Bind indexes follow this column order: server is 1, modelId 2, name 3 and value 4.
        return "INSERT OR REPLACE INTO `translations`(`server`,`modelId`,`name`,`value`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TranslationEntity value) {
        // Each string field that is null is bound as SQL NULL. Later lookups use "= ?", so rows
        // with a null server or name can never be matched by them.
        if (value.getServer() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getServer());
        }
        stmt.bindLong(2, value.getModelId());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getValue());
        }
      }
    };
    this.__insertionAdapterOfTranslationHashEntity = new EntityInsertionAdapter<TranslationHashEntity>(__db) {
      @Override
      public String createQuery() {
        // Bind indexes follow this column order: server is 1, modelId 2 and hash 3.
        return "INSERT OR REPLACE INTO `translations_hashes`(`server`,`modelId`,`hash`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TranslationHashEntity value) {
        if (value.getServer() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getServer());
        }
        stmt.bindLong(2, value.getModelId());
        if (value.getHash() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHash());
        }
      }
    };
  }

  // Inserts one translation; a clash on a key or unique constraint replaces the stored row.
  @Override
  public Object insertOrReplace(final TranslationEntity entity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTranslationEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Reached on success and on failure; without the earlier setTransactionSuccessful call,
          // the insert is rolled back.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Same overload name as the translation insert; the TranslationHashEntity parameter type picks
  // this one, which writes to translations_hashes.
  @Override
  public Object insertOrReplace(final TranslationHashEntity hashEntity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTranslationHashEntity.insert(hashEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // All translations in the list are written in one transaction, so a failure part-way leaves none
  // of them stored.
  @Override
  public Object insertOrReplace(final List<TranslationEntity> entities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTranslationEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Needs its own name because a List of TranslationEntity and a List of TranslationHashEntity
  // erase to the same parameter type, so the two could not be overloads.
  @Override
  public Object insertOrReplaceHashes(final List<TranslationHashEntity> entities,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTranslationHashEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // EXISTS always yields one row holding 1 or 0. For example, a matching translation gives 1,
  // which maps to true, and no match gives 0, which maps to false.
  @Override
  public Object exists(final String server, final int modelId, final String name,
      final Continuation<? super Boolean> continuation) {
    final String _sql = "SELECT EXISTS(SELECT * FROM translations WHERE server = ? AND modelId = ? AND name = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (server == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, server);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, modelId);
    _argIndex = 3;
    // A null name is bound as NULL, and "name = NULL" is never true, so the answer is then false.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return CoroutinesRoom.execute(__db, false, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Boolean _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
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

  // Returns the translation for the server, modelId and name, or null when none is stored; only
  // the first matching row is read.
  @Override
  public Object get(final String server, final int modelId, final String name,
      final Continuation<? super TranslationEntity> continuation) {
    final String _sql = "SELECT * FROM translations WHERE server = ? AND modelId = ? AND name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (server == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, server);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, modelId);
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return CoroutinesRoom.execute(__db, false, new Callable<TranslationEntity>() {
      @Override
      public TranslationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final TranslationEntity _result;
          if(_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ComLanberixStreamlineDataTranslationDbTranslationEntity(_cursor);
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

  // Despite the general name, this reads translations_hashes, not translations: it returns every
  // hash row for the server, or an empty list when there are none.
  @Override
  public Object getAll(final String server,
      final Continuation<? super List<TranslationHashEntity>> continuation) {
    final String _sql = "SELECT * FROM translations_hashes WHERE server = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (server == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, server);
    }
    return CoroutinesRoom.execute(__db, false, new Callable<List<TranslationHashEntity>>() {
      @Override
      public List<TranslationHashEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // The list is sized from the row count before the cursor is walked.
          final List<TranslationHashEntity> _result = new ArrayList<TranslationHashEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TranslationHashEntity _item;
            _item = __entityCursorConverter_ComLanberixStreamlineDataTranslationDbTranslationHashEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing the query after the cursor is closed returns the pooled object for reuse.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Looks up each column by name; a column missing from the cursor yields null for the strings and
  // 0 for modelId instead of an error.
  private TranslationEntity __entityCursorConverter_ComLanberixStreamlineDataTranslationDbTranslationEntity(
      Cursor cursor) {
    final int _cursorIndexOfServer = cursor.getColumnIndex("server");
    final int _cursorIndexOfModelId = cursor.getColumnIndex("modelId");
    final int _cursorIndexOfName = cursor.getColumnIndex("name");
    final int _cursorIndexOfValue = cursor.getColumnIndex("value");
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
    final String _tmpName;
    if (_cursorIndexOfName == -1) {
      _tmpName = null;
    } else {
      _tmpName = cursor.getString(_cursorIndexOfName);
    }
    final String _tmpValue;
    if (_cursorIndexOfValue == -1) {
      _tmpValue = null;
    } else {
      _tmpValue = cursor.getString(_cursorIndexOfValue);
    }
    final TranslationEntity _entity = new TranslationEntity(_tmpServer,_tmpModelId,_tmpName,_tmpValue);
    return _entity;
  }

  // Same fallback rule as the translation converter: a missing server or hash column gives null
  // and a missing modelId gives 0.
  private TranslationHashEntity __entityCursorConverter_ComLanberixStreamlineDataTranslationDbTranslationHashEntity(
      Cursor cursor) {
    final int _cursorIndexOfServer = cursor.getColumnIndex("server");
    final int _cursorIndexOfModelId = cursor.getColumnIndex("modelId");
    final int _cursorIndexOfHash = cursor.getColumnIndex("hash");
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
    final String _tmpHash;
    if (_cursorIndexOfHash == -1) {
      _tmpHash = null;
    } else {
      _tmpHash = cursor.getString(_cursorIndexOfHash);
    }
    final TranslationHashEntity _entity = new TranslationHashEntity(_tmpServer,_tmpModelId,_tmpHash);
    return _entity;
  }
}
