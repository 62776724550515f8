/*
 * Opens an encrypted SQLCipher database through a native call, then brings its schema version in
 * line with the helper: onCreate for a new database, onUpgrade when versions differ. Failures
 * reach the caller as an IllegalStateException.
 */
package com.lanberix.ormlitesqlcipher.utils;

import android.content.Context;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.ormlitesqlcipher.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.lanberix.streamline.domain.Logger;

import net.sqlcipher.database.SQLiteDatabase;

public class DBProtect {
   private static final Logger logger = LoggerFactory.getLogger(DBProtect.class);

    static {
        System.loadLibrary("db-protect");
    }

    public static SQLiteDatabase openDatabase(Context context, OrmLiteSqliteOpenHelper helper, String password) {
        try {
            return getSqLiteDatabase(context, helper, password);
        } catch (Exception e) {
            throw new IllegalStateException("DBProtect error: " + e.getMessage());
        }
    }

    /**
     * The native result is read as [status, message, database]; only status "success" goes on to
     * the version check.
     */
    private static SQLiteDatabase getSqLiteDatabase(Context context, OrmLiteSqliteOpenHelper helper, String password) {
        final String dbPath = context.getDatabasePath(helper.getDatabaseName()).getPath();
        final Object[] result = a(dbPath, password);
        final String status = (String) result[0];
        final String message = (String) result[1];
        final SQLiteDatabase db = (SQLiteDatabase) result[2];

        logger.toDebug("DBProtect: " + message);
        if (!"success".equals(status)) {
            throw new IllegalStateException(String.format("DBProtect error: %s", message));
        }

        try {
            // With helper version 5: stored 0 runs onCreate and then sets 5; stored 3 runs
            // onUpgrade(db, 3, 5) and then sets 5; stored 5 does nothing.
            if (db.getVersion() == 0) {
                helper.onCreate(db);
                db.setVersion(helper.getDatabaseVersion());
            } else if (db.getVersion() != helper.getDatabaseVersion()) {
                helper.onUpgrade(db, db.getVersion(), helper.getDatabaseVersion());
                db.setVersion(helper.getDatabaseVersion());
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }

        return db;
    }

    private static native Object[] a(String dbPath, String password);
}
