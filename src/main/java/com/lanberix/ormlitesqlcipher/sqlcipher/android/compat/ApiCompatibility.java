/*
 * Abstracts raw SQL queries on an SQLCipher database: a caller gets a hook from
 * createCancellationHook and passes it to rawQuery with the SQL and arguments.
 */
package com.lanberix.ormlitesqlcipher.sqlcipher.android.compat;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public interface ApiCompatibility {
    CancellationHook createCancellationHook();
    Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationHook hook);
    interface CancellationHook{
        void cancel();
    }
}
