package com.lanberix.ormlitesqlcipher.sqlcipher.android.compat;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Runs queries without a cancellation hook.
 */
public class BasicApiCompatibility implements ApiCompatibility {

	public Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationHook cancellationHook) {
		// cancellationHook is always null here
		return db.rawQuery(sql, selectionArgs);
	}

	public CancellationHook createCancellationHook() {
		return null;
	}
}
