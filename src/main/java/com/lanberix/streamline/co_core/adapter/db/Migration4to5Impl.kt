/*
 * Brings the shared database and each server's per-object dynamic-parameter tables to the new
 * schema. migrate stores the database it is given in a field and creates the translations,
 * translations_hashes and global_scripts tables there. Then, for each host, it briefly opens that
 * server's own database only to read the custom object ids. For each id it resolves the dynamic
 * table name, adds a field_type column and converts matching datetime strings to integers, all on
 * the given database. Nothing here catches errors, so any failing statement ends the migration
 * with an exception.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.dao.dynamic.DynamicParametersStructure
import com.lanberix.streamline.data.db.Migration4to5
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.providers.MultiServerProvider

import net.sqlcipher.database.SQLiteDatabase

class Migration4to5Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
) : Migration4to5 {

    /**
     * Assigned at the start of migrate. The table-creating and altering helpers write through it,
     * so they cannot run before migrate.
     */
    private lateinit var database: SupportSQLiteDatabase

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("Database migration4to5 started")
        this.database = database
        createTranslationsTables()
        createGlobalScriptsTable()
        logger.toDebug("Database migration4to5: availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        multiServerProvider.getAllAvailableHosts().forEach { server ->
            val database = getOldDatabase(server)
            val customObjectsIds = getCustomObjectIds(database)
            database.close()
            logger.toDebug("Database migration4to5: server: $server, local objects count: ${customObjectsIds.size}")
            customObjectsIds.forEach { coId ->
                val dynamicsTableName = DynamicParametersStructure.getTableName(coId, server)
                addFieldTypeColumn(dynamicsTableName)
                convertDatetimeFields(dynamicsTableName)
            }
        }
    }

    private fun createTranslationsTables() {
        // IF NOT EXISTS lets these statements rerun without error. Both tables key their rows by
        // server and modelId.
        database.execSQL("CREATE TABLE IF NOT EXISTS `translations` (`server` TEXT NOT NULL, `modelId` INTEGER NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`server`, `modelId`, `name`))")
        database.execSQL("CREATE TABLE IF NOT EXISTS `translations_hashes` (`server` TEXT NOT NULL, `modelId` INTEGER NOT NULL, `hash` TEXT NOT NULL, PRIMARY KEY(`server`, `modelId`))")
    }

    private fun createGlobalScriptsTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS  `global_scripts` (`server` TEXT PRIMARY KEY NOT NULL, `hash` TEXT NOT NULL, `rules` TEXT)")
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
        // Returns the first-column values in row order, or an empty list when rawQuery gives null.
        // The cursor is closed after the loop.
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
     * Add "field_type" column
     */
    private fun addFieldTypeColumn(dynamicsTableName: String) {
        // Existing rows take FieldType.UNKNOWN's id. If the table already has the column, this
        // statement throws.
        database.execSQL("ALTER TABLE $dynamicsTableName ADD COLUMN field_type INTEGER DEFAULT ${FieldType.UNKNOWN.id}")
    }

    /**
     * Rewrites values made of a date, a time and a five-character suffix, such as '2021-03-04
     * 10:20:30 +0300'. The substr parts insert a colon before the last two characters, giving
     * '2021-03-04 10:20:30 +03:00', which is passed to julianday. The difference from 2440587.5 is
     * multiplied by 86400000, rounded and stored as an INTEGER. Values not matching the LIKE
     * pattern, where each _ stands for exactly one character, are left unchanged.
     */
    private fun convertDatetimeFields(dynamicsTableName: String) {
        // trim only strips the outer whitespace. The inner newlines stay in the statement, and
        // SQLite treats them as whitespace.
        val sql = """
                    UPDATE $dynamicsTableName 
                    SET value = 
                    CAST(round((julianday(substr(value, 1, length(value)-2) || ':' || substr(value, -2)) - 2440587.5) * 86400000) AS INTEGER) 
                    WHERE value LIKE '____-__-__ __:__:__ _____'
                """.trim()
        database.execSQL(sql)
        logger.toDebug("Database migration4to5: $sql")
    }
}
