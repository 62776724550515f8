/*
 * For each available server, opens its encrypted database through DBHelper and deletes all rows of
 * customprivilege, keeping the table itself. The database is closed in the finally even when the
 * delete fails. The try encloses the whole loop, so an exception on one server skips the servers
 * after it and is only logged. The database passed to migrate is not used.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration19to20
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Clears the custom privileges stored for every available server.
 */
class Migration19to20Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
): Migration19to20 {
    private val TAG = Migration19to20Impl::class.qualifiedName

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")

        try {
            multiServerProvider.getAllAvailableHosts().forEach { server ->
                val databaseHelper = DBHelper(context, server, false)

                val db = databaseHelper.getReadableDatabase(databaseHelper.password)

                try {
                    db.execSQL(("DELETE FROM customprivilege"))
                    logger.toDebug("$TAG customprivilege cleared for server: $server")
                } finally {
                    db.close()
                }
            }
        } catch (e: Exception) {
            logger.toError(e)
        }
    }
}
