/*
 * Internal contract with one migrate method that acts on a SupportSQLiteDatabase.
 */
package com.lanberix.streamline.data.db

import androidx.sqlite.db.SupportSQLiteDatabase

internal interface Migration13to14 {
    fun migrate(database: SupportSQLiteDatabase)
}
