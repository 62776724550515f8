/*
 * Defines the app's Room database of eight tables and hands out one lazily built DAO for each of
 * six data areas. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and
 * validates the schema at version 21; createInvalidationTracker names the same eight tables for
 * change notification. clearAllTables empties every table in one transaction and then compacts the
 * file. The table list appears in five places (create, drop, validate, tracker, clear), and a
 * table added or renamed in one of them must be changed in all of them.
 */
package com.lanberix.streamline.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanberix.streamline.data.co_report.db.COReportsDao;
import com.lanberix.streamline.data.co_report.db.COReportsDao_Impl;
import com.lanberix.streamline.data.download.DownloadsDao;
import com.lanberix.streamline.data.download.DownloadsDao_Impl;
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptsDao;
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptsDao_Impl;
import com.lanberix.streamline.data.job.JobsDao;
import com.lanberix.streamline.data.job.JobsDao_Impl;
import com.lanberix.streamline.data.related_attrs.db.RelatedAttrsDao;
import com.lanberix.streamline.data.related_attrs.db.RelatedAttrsDao_Impl;
import com.lanberix.streamline.data.translation.db.TranslationsDao;
import com.lanberix.streamline.data.translation.db.TranslationsDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database class whose DAO getters share this instance as their lock and pass it to each
 * DAO they build, so every DAO runs its queries through the same open helper and transaction
 * state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CODatabase_Impl extends CODatabase {
  // Each DAO field starts null and is set at most once by its getter; volatile lets the
  // unsynchronized first check in the getter see a fully built DAO written by another thread.
  private volatile JobsDao _jobsDao;

  private volatile DownloadsDao _downloadsDao;

  private volatile COReportsDao _cOReportsDao;

  private volatile GlobalScriptsDao _globalScriptsDao;

  private volatile TranslationsDao _translationsDao;

  private volatile RelatedAttrsDao _relatedAttrsDao;

  // Builds the open helper from the Room configuration. The delegate below supplies the schema
  // work, and the two hash strings go to RoomOpenHelper, which checks them against the value
  // stored in room_master_table when the file is opened.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed to the delegate is the schema version; opening a file with a different
    // stored version makes RoomOpenHelper run migrations from the configuration and then
    // validateMigration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(21) {
      // Runs only for a new database file. IF NOT EXISTS keeps each statement harmless if a table
      // is already there.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `emptyentity` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // jobs is keyed on tableId alone, so id and groupId may repeat across rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `jobs` (`tableId` INTEGER NOT NULL, `id` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `requestId` TEXT NOT NULL, `hash` INTEGER NOT NULL, PRIMARY KEY(`tableId`))");
        // statusReason is the only nullable column in downloads; validateMigration expects the
        // same, with notNull false for it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`requestId` INTEGER NOT NULL, `url` TEXT NOT NULL, `server` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `destinationAbsolutePath` TEXT NOT NULL, `showNotification` INTEGER NOT NULL, `allowOnMobileNetwork` INTEGER NOT NULL, `status` INTEGER NOT NULL, `statusReason` TEXT, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`requestId`))");
        // co_report is the one table whose key is assigned by SQLite through AUTOINCREMENT, so
        // inserts may leave id to the database.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `co_report` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hash` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `alias` TEXT NOT NULL, `date` INTEGER NOT NULL, `data` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `global_scripts` (`server` TEXT NOT NULL, `hash` TEXT NOT NULL, `rules` TEXT, PRIMARY KEY(`server`))");
        // translations uses a three-part key: one value per server, modelId and name triple, so a
        // second insert with the same triple conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `translations` (`server` TEXT NOT NULL, `modelId` INTEGER NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`server`, `modelId`, `name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `translations_hashes` (`server` TEXT NOT NULL, `modelId` INTEGER NOT NULL, `hash` TEXT NOT NULL, PRIMARY KEY(`server`, `modelId`))");
        // related_attrs keys on five columns; only isReliable lies outside the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `related_attrs` (`server` TEXT NOT NULL, `modelId` INTEGER NOT NULL, `recordId` INTEGER NOT NULL, `relatedItemId` INTEGER NOT NULL, `relatedModelId` INTEGER NOT NULL, `isReliable` INTEGER NOT NULL, PRIMARY KEY(`server`, `modelId`, `recordId`, `relatedItemId`, `relatedModelId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash that later opens compare against; it must equal the first hash
        // string passed to RoomOpenHelper at the end of this method, or opening fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"52410b6d7fe4949b3d8ed454dc9beddb\")");
      }

      // Drops all eight tables but not room_master_table; RoomOpenHelper calls this when it
      // rebuilds the schema, then calls createAllTables.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `emptyentity`");
        _db.execSQL("DROP TABLE IF EXISTS `jobs`");
        _db.execSQL("DROP TABLE IF EXISTS `downloads`");
        _db.execSQL("DROP TABLE IF EXISTS `co_report`");
        _db.execSQL("DROP TABLE IF EXISTS `global_scripts`");
        _db.execSQL("DROP TABLE IF EXISTS `translations`");
        _db.execSQL("DROP TABLE IF EXISTS `translations_hashes`");
        _db.execSQL("DROP TABLE IF EXISTS `related_attrs`");
      }

      // Forwards creation to each callback registered on the database, in the order they were
      // added; with no callbacks list nothing happens.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before user callbacks run, so a callback
        // that queries or observes tables already finds them ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes full-text-search sync triggers before migrations run; the schema here has no FTS
      // tables, so this only clears any that exist in the file.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // No steps are needed after a migration; the schema check happens in validateMigration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks, after migrations, that each of the eight tables matches the expected layout. For
      // each table it builds the expected TableInfo, reads the real one from the file and throws
      // IllegalStateException showing both on the first mismatch, so a wrong migration stops the
      // open instead of leaving a bad schema.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEmptyentity = new HashMap<String, TableInfo.Column>(1);
        // Column arguments are name, declared type, notNull and position in the primary key; 1
        // means the first key column and 0 means the column is not part of the key.
        _columnsEmptyentity.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmptyentity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmptyentity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmptyentity = new TableInfo("emptyentity", _columnsEmptyentity, _foreignKeysEmptyentity, _indicesEmptyentity);
        // Reads the live table layout from the database file so it can be compared with the
        // expected one.
        final TableInfo _existingEmptyentity = TableInfo.read(_db, "emptyentity");
        // Equality covers columns, foreign keys and indices; here the expected sets for foreign
        // keys and indices are empty, so any extra index on the real table also fails the check.
        if (!_infoEmptyentity.equals(_existingEmptyentity)) {
          throw new IllegalStateException("Migration didn't properly handle emptyentity(com.lanberix.streamline.data.entity.EmptyEntity).\n"
                  + " Expected:\n" + _infoEmptyentity + "\n"
                  + " Found:\n" + _existingEmptyentity);
        }
        final HashMap<String, TableInfo.Column> _columnsJobs = new HashMap<String, TableInfo.Column>(5);
        _columnsJobs.put("tableId", new TableInfo.Column("tableId", "INTEGER", true, 1));
        _columnsJobs.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsJobs.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0));
        _columnsJobs.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 0));
        _columnsJobs.put("hash", new TableInfo.Column("hash", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJobs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJobs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoJobs = new TableInfo("jobs", _columnsJobs, _foreignKeysJobs, _indicesJobs);
        final TableInfo _existingJobs = TableInfo.read(_db, "jobs");
        if (!_infoJobs.equals(_existingJobs)) {
          throw new IllegalStateException("Migration didn't properly handle jobs(com.lanberix.streamline.data.job.JobEntity).\n"
                  + " Expected:\n" + _infoJobs + "\n"
                  + " Found:\n" + _existingJobs);
        }
        final HashMap<String, TableInfo.Column> _columnsDownloads = new HashMap<String, TableInfo.Column>(12);
        _columnsDownloads.put("requestId", new TableInfo.Column("requestId", "INTEGER", true, 1));
        _columnsDownloads.put("url", new TableInfo.Column("url", "TEXT", true, 0));
        _columnsDownloads.put("server", new TableInfo.Column("server", "TEXT", true, 0));
        _columnsDownloads.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsDownloads.put("description", new TableInfo.Column("description", "TEXT", true, 0));
        _columnsDownloads.put("destinationAbsolutePath", new TableInfo.Column("destinationAbsolutePath", "TEXT", true, 0));
        _columnsDownloads.put("showNotification", new TableInfo.Column("showNotification", "INTEGER", true, 0));
        _columnsDownloads.put("allowOnMobileNetwork", new TableInfo.Column("allowOnMobileNetwork", "INTEGER", true, 0));
        _columnsDownloads.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        // notNull is false here to match the nullable statusReason column in createAllTables;
        // setting it to true would make every migrated file fail this check.
        _columnsDownloads.put("statusReason", new TableInfo.Column("statusReason", "TEXT", false, 0));
        _columnsDownloads.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
        _columnsDownloads.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloads = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloads = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloads = new TableInfo("downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
        final TableInfo _existingDownloads = TableInfo.read(_db, "downloads");
        if (!_infoDownloads.equals(_existingDownloads)) {
          throw new IllegalStateException("Migration didn't properly handle downloads(com.lanberix.streamline.data.download.DownloadEntity).\n"
                  + " Expected:\n" + _infoDownloads + "\n"
                  + " Found:\n" + _existingDownloads);
        }
        final HashMap<String, TableInfo.Column> _columnsCoReport = new HashMap<String, TableInfo.Column>(7);
        _columnsCoReport.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCoReport.put("hash", new TableInfo.Column("hash", "TEXT", true, 0));
        _columnsCoReport.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsCoReport.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsCoReport.put("alias", new TableInfo.Column("alias", "TEXT", true, 0));
        _columnsCoReport.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsCoReport.put("data", new TableInfo.Column("data", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCoReport = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCoReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCoReport = new TableInfo("co_report", _columnsCoReport, _foreignKeysCoReport, _indicesCoReport);
        final TableInfo _existingCoReport = TableInfo.read(_db, "co_report");
        if (!_infoCoReport.equals(_existingCoReport)) {
          throw new IllegalStateException("Migration didn't properly handle co_report(com.lanberix.streamline.data.co_report.db.COReportEntity).\n"
                  + " Expected:\n" + _infoCoReport + "\n"
                  + " Found:\n" + _existingCoReport);
        }
        final HashMap<String, TableInfo.Column> _columnsGlobalScripts = new HashMap<String, TableInfo.Column>(3);
        _columnsGlobalScripts.put("server", new TableInfo.Column("server", "TEXT", true, 1));
        _columnsGlobalScripts.put("hash", new TableInfo.Column("hash", "TEXT", true, 0));
        // rules is nullable, matching the global_scripts create statement.
        _columnsGlobalScripts.put("rules", new TableInfo.Column("rules", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGlobalScripts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGlobalScripts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGlobalScripts = new TableInfo("global_scripts", _columnsGlobalScripts, _foreignKeysGlobalScripts, _indicesGlobalScripts);
        final TableInfo _existingGlobalScripts = TableInfo.read(_db, "global_scripts");
        if (!_infoGlobalScripts.equals(_existingGlobalScripts)) {
          throw new IllegalStateException("Migration didn't properly handle global_scripts(com.lanberix.streamline.data.global_scripts.db.GlobalScriptEntity).\n"
                  + " Expected:\n" + _infoGlobalScripts + "\n"
                  + " Found:\n" + _existingGlobalScripts);
        }
        final HashMap<String, TableInfo.Column> _columnsTranslations = new HashMap<String, TableInfo.Column>(4);
        _columnsTranslations.put("server", new TableInfo.Column("server", "TEXT", true, 1));
        // Key positions 1, 2 and 3 for server, modelId and name trace PRIMARY KEY(server, modelId,
        // name) column by column; value has 0 because it is not a key column.
        _columnsTranslations.put("modelId", new TableInfo.Column("modelId", "INTEGER", true, 2));
        _columnsTranslations.put("name", new TableInfo.Column("name", "TEXT", true, 3));
        _columnsTranslations.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranslations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranslations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTranslations = new TableInfo("translations", _columnsTranslations, _foreignKeysTranslations, _indicesTranslations);
        final TableInfo _existingTranslations = TableInfo.read(_db, "translations");
        if (!_infoTranslations.equals(_existingTranslations)) {
          throw new IllegalStateException("Migration didn't properly handle translations(com.lanberix.streamline.data.translation.db.TranslationEntity).\n"
                  + " Expected:\n" + _infoTranslations + "\n"
                  + " Found:\n" + _existingTranslations);
        }
        final HashMap<String, TableInfo.Column> _columnsTranslationsHashes = new HashMap<String, TableInfo.Column>(3);
        _columnsTranslationsHashes.put("server", new TableInfo.Column("server", "TEXT", true, 1));
        // translations_hashes repeats the server and modelId key of translations, minus name, so
        // it holds one hash per server and model.
        _columnsTranslationsHashes.put("modelId", new TableInfo.Column("modelId", "INTEGER", true, 2));
        _columnsTranslationsHashes.put("hash", new TableInfo.Column("hash", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranslationsHashes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranslationsHashes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTranslationsHashes = new TableInfo("translations_hashes", _columnsTranslationsHashes, _foreignKeysTranslationsHashes, _indicesTranslationsHashes);
        final TableInfo _existingTranslationsHashes = TableInfo.read(_db, "translations_hashes");
        if (!_infoTranslationsHashes.equals(_existingTranslationsHashes)) {
          throw new IllegalStateException("Migration didn't properly handle translations_hashes(com.lanberix.streamline.data.translation.db.TranslationHashEntity).\n"
                  + " Expected:\n" + _infoTranslationsHashes + "\n"
                  + " Found:\n" + _existingTranslationsHashes);
        }
        final HashMap<String, TableInfo.Column> _columnsRelatedAttrs = new HashMap<String, TableInfo.Column>(6);
        // Positions 1 to 5 follow the order of the five key columns in the create statement;
        // isReliable below has 0.
        _columnsRelatedAttrs.put("server", new TableInfo.Column("server", "TEXT", true, 1));
        _columnsRelatedAttrs.put("modelId", new TableInfo.Column("modelId", "INTEGER", true, 2));
        _columnsRelatedAttrs.put("recordId", new TableInfo.Column("recordId", "INTEGER", true, 3));
        _columnsRelatedAttrs.put("relatedItemId", new TableInfo.Column("relatedItemId", "INTEGER", true, 4));
        _columnsRelatedAttrs.put("relatedModelId", new TableInfo.Column("relatedModelId", "INTEGER", true, 5));
        _columnsRelatedAttrs.put("isReliable", new TableInfo.Column("isReliable", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRelatedAttrs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRelatedAttrs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRelatedAttrs = new TableInfo("related_attrs", _columnsRelatedAttrs, _foreignKeysRelatedAttrs, _indicesRelatedAttrs);
        final TableInfo _existingRelatedAttrs = TableInfo.read(_db, "related_attrs");
        if (!_infoRelatedAttrs.equals(_existingRelatedAttrs)) {
          throw new IllegalStateException("Migration didn't properly handle related_attrs(com.lanberix.streamline.data.related_attrs.db.RelatedAttrsEntity).\n"
                  + " Expected:\n" + _infoRelatedAttrs + "\n"
                  + " Found:\n" + _existingRelatedAttrs);
        }
      }
    }, "52410b6d7fe4949b3d8ed454dc9beddb", "869bce4b12a93afb113e836c930a0df2");
    // Builds the SQLite helper configuration from the Room configuration's context and name, with
    // the RoomOpenHelper above as its callback, so every open goes through the create, migrate and
    // validate steps.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory comes from the Room configuration, so the SQLite helper implementation is chosen
    // by the code that built the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Observes the same eight tables created above; the empty maps mean there are no FTS shadow
  // tables and no views whose base tables need tracking.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "emptyentity","jobs","downloads","co_report","global_scripts","translations","translations_hashes","related_attrs");
  }

  // Deletes every row from all eight tables in one transaction, so either all tables are emptied
  // or, if a DELETE throws, none are.
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the deletes and the VACUUM below can take long on a
    // large file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `emptyentity`");
      _db.execSQL("DELETE FROM `jobs`");
      _db.execSQL("DELETE FROM `downloads`");
      _db.execSQL("DELETE FROM `co_report`");
      _db.execSQL("DELETE FROM `global_scripts`");
      _db.execSQL("DELETE FROM `translations`");
      _db.execSQL("DELETE FROM `translations_hashes`");
      _db.execSQL("DELETE FROM `related_attrs`");
      // Marks success only after the last DELETE; if any statement throws, endTransaction in the
      // finally block rolls all of them back.
      super.setTransactionSuccessful();
    } finally {
      // Runs even after a failure, so the transaction is always closed before the checkpoint and
      // VACUUM.
      super.endTransaction();
      // A full WAL checkpoint writes the log back into the main file before VACUUM; the cursor is
      // closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction in SQLite, so it is skipped when an outer
      // transaction is still open and then only the rows, not the file size, are reduced.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Returns the shared jobs DAO, building it on first use. The first check avoids locking once the
  // field is set; the second check inside the lock stops two threads that both saw null from
  // building two DAOs.
  @Override
  public JobsDao jobsDao() {
    if (_jobsDao != null) {
      return _jobsDao;
    } else {
      // Locks on the database itself, the same monitor used by the other DAO getters, so first
      // calls to different getters wait on each other briefly.
      synchronized(this) {
        if(_jobsDao == null) {
          _jobsDao = new JobsDao_Impl(this);
        }
        return _jobsDao;
      }
    }
  }

  // Same once-only construction as jobsDao, for the downloads DAO.
  @Override
  public DownloadsDao downloadsDao() {
    if (_downloadsDao != null) {
      return _downloadsDao;
    } else {
      synchronized(this) {
        if(_downloadsDao == null) {
          _downloadsDao = new DownloadsDao_Impl(this);
        }
        return _downloadsDao;
      }
    }
  }

  // Same once-only construction as jobsDao, for the co_report DAO.
  @Override
  public COReportsDao coReportsDao() {
    if (_cOReportsDao != null) {
      return _cOReportsDao;
    } else {
      synchronized(this) {
        if(_cOReportsDao == null) {
          _cOReportsDao = new COReportsDao_Impl(this);
        }
        return _cOReportsDao;
      }
    }
  }

  // Same once-only construction as jobsDao, for the global scripts DAO.
  @Override
  public GlobalScriptsDao globalScriptsDao() {
    if (_globalScriptsDao != null) {
      return _globalScriptsDao;
    } else {
      synchronized(this) {
        if(_globalScriptsDao == null) {
          _globalScriptsDao = new GlobalScriptsDao_Impl(this);
        }
        return _globalScriptsDao;
      }
    }
  }

  // Same once-only construction as jobsDao; the one translations DAO is the only getter here tied
  // to the names of both translations tables.
  @Override
  public TranslationsDao translationsDao() {
    if (_translationsDao != null) {
      return _translationsDao;
    } else {
      synchronized(this) {
        if(_translationsDao == null) {
          _translationsDao = new TranslationsDao_Impl(this);
        }
        return _translationsDao;
      }
    }
  }

  // Same once-only construction as jobsDao, for the related attributes DAO; emptyentity has no
  // getter here.
  @Override
  public RelatedAttrsDao relatedAttrsDao() {
    if (_relatedAttrsDao != null) {
      return _relatedAttrsDao;
    } else {
      synchronized(this) {
        if(_relatedAttrsDao == null) {
          _relatedAttrsDao = new RelatedAttrsDao_Impl(this);
        }
        return _relatedAttrsDao;
      }
    }
  }
}
