/*
 * For the servers returned by getAllAvailableHosts, turns stored '[]' values of ENUM fields into
 * empty strings in each custom object's dynamic-parameter table. migrate stores the given database
 * in a field. It reads the object ids from each server's own database through DBHelper and closes
 * that database. It then runs one UPDATE per table on the stored database. Exceptions are not
 * caught here and end the migration.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.dao.dynamic.DynamicParametersStructure
import com.lanberix.streamline.data.db.Migration7to8
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.providers.MultiServerProvider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Delete empty [FieldType.ENUM] values ("[]")
 */
class Migration7to8Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
) : Migration7to8 {

    /**
     * Assigned at the start of migrate and used by clearEmptyEnumValues.
     */
    private lateinit var database: SupportSQLiteDatabase

    private val TAG = Migration7to8Impl::class.qualifiedName

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        multiServerProvider.getAllAvailableHosts().forEach { server ->
            val database = getOldDatabase(server)
            val customObjectsIds = getCustomObjectIds(database)
            database.close()
            logger.toDebug("$TAG server: $server, local CO count: ${customObjectsIds.size}")
            customObjectsIds.forEach { coId ->
                val dynamicsTableName = DynamicParametersStructure.getTableName(coId, server)
                clearEmptyEnumValues(dynamicsTableName)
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
     * use closes the cursor even when reading throws. A null cursor gives an empty list.
     */
    private fun getCustomObjectIds(database: SQLiteDatabase): List<Int> {
        val cursor = database.rawQuery("SELECT id FROM customobject", null)
        return cursor?.use { c ->
            val result = mutableListOf<Int>()
            while (c.moveToNext()) {
                result.add(c.getInt(0))
            }
            return@use result
        } ?: emptyList()
    }

    /**
     * The regex removes each newline together with the indentation after it, which joins the
     * lines. The trailing space at the end of each line is what keeps the keywords apart. Example:
     * the text becomes UPDATE <table> SET value = '' WHERE value = '[]' AND field_type = <ENUM
     * id>. Rows of other field types keep their '[]'.
     */
    private fun clearEmptyEnumValues(dynamicsTableName: String) {
        val sql = """
            UPDATE $dynamicsTableName 
            SET value = '' 
            WHERE value = '[]' 
            AND field_type = ${FieldType.ENUM.id}
        """.replace("\n\\s+".toRegex(), "")
        database.execSQL(sql)
        logger.toDebug("$TAG sql = $sql")

    }

}
