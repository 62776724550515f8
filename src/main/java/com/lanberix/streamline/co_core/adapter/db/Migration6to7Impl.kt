/*
 * Adds an inserted column to the record-header table of each custom object, for the servers
 * returned by getAllAvailableHosts. migrate stores the given database in a field. It then opens
 * each server's own database only to read the custom object ids, and closes it. Finally it runs
 * one ALTER per id against the stored database. Errors are not caught, so the first failing server
 * or table stops the migration.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.dao.record_header.RecordHeadersStructure
import com.lanberix.streamline.data.db.Migration6to7
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import net.sqlcipher.database.SQLiteDatabase

class Migration6to7Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
) : Migration6to7 {

    /**
     * Assigned at the start of migrate and used by addInsertedColumn.
     */
    private lateinit var database: SupportSQLiteDatabase

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("Database migration6to7 started")
        this.database = database
        logger.toDebug("Database migration6to7: availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        multiServerProvider.getAllAvailableHosts().forEach { server ->
            val database = getOldDatabase(server)
            val customObjectsIds = getCustomObjectIds(database)
            database.close()
            logger.toDebug("Database migration6to7: server: $server, local objects count: ${customObjectsIds.size}")
            customObjectsIds.forEach { coId ->
                val dynamicsTableName = RecordHeadersStructure.getTableName(coId, server)
                addInsertedColumn(dynamicsTableName)
            }
        }
    }

    /**
     * Get old database
     */
    private fun getOldDatabase(server: String): SQLiteDatabase {
        val databaseHelper = DBHelper(context, server, false)
        return databaseHelper.getReadableDatabase(databaseHelper.password)
    }

    /**
     * Get all local Custom Objects Ids
     */
    private fun getCustomObjectIds(database: SQLiteDatabase): List<Int> {
        // Collects column 0 of every row, or returns an empty list when rawQuery gives null. The
        // cursor is closed only if the loop finishes without throwing.
        val cursor = database.rawQuery("SELECT id FROM customobject", null)
        return cursor?.run {
            val result = mutableListOf<Int>()
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0))
            }
            close()
            return@run result
        } ?: emptyList()
    }

    /**
     * Add "inserted" column
     * Default value = 1, true
     */
    private fun addInsertedColumn(recordHeaderTableName: String) {
        // This statement throws if the column already exists, which aborts the whole migration.
        database.execSQL("ALTER TABLE $recordHeaderTableName ADD COLUMN inserted INTEGER DEFAULT 1")
    }
}
