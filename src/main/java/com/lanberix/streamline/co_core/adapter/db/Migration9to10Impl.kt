/*
 * Adds a nullable jwt text column to the users table in a separate database for each host that the
 * multi-server provider lists. The column is added to databases that migrate opens itself through
 * DBHelper, not to the one passed in. Each per-host database is closed after its statement. A
 * failure on one host is logged, and the loop moves on to the next.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration9to10
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.providers.MultiServerProvider

import net.sqlcipher.database.SQLiteDatabase

class Migration9to10Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
    private val deviceService: DeviceService
) : Migration9to10 {

    private val TAG = this::class.qualifiedName

    private var database: SupportSQLiteDatabase? = null

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        this.database = database

        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")

        // The host list is fetched again here rather than reused from the count above, and the
        // per-host try/catch keeps one failing host from stopping the rest.
        multiServerProvider.getAllAvailableHosts().forEach { host ->
            try {
                val db = getDatabase(host)
                try {
                    db.execSQL("ALTER TABLE users ADD COLUMN jwt TEXT;")
                } finally {
                    // This runs in finally so the handle is released even when the ALTER throws,
                    // for example because the column already exists.
                    db.close()
                }
            } catch (e: Exception) {
                logger.toError(e)
            }
        }
    }

    private fun getDatabase(server: String): SQLiteDatabase {
        val dbHelper = DBHelper(context, server, false)
        // The database is opened through SQLCipher with the password that DBHelper holds for this
        // host.
        val db = dbHelper.getReadableDatabase(dbHelper.password)
        return db
    }
}
