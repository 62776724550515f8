/*
 * Rewrites the global reference values of every custom object on every available server, turning
 * the old JSON form into the string form of GlobalReferenceValue. For each server, migrate reads
 * the custom object ids from that server's own SQLCipher database, which it opens through DBHelper
 * and then closes. It then works out each object's dynamic parameters table from the id and
 * server, and converts that table's rows inside the database passed to migrate. After the last
 * server, the current DBHelper version is stored in config.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.Context
import android.database.Cursor

import androidx.sqlite.db.SupportSQLiteDatabase

import com.google.gson.Gson
import com.lanberix.streamline.co_core.ext.GlobalReferenceValue
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.dao.dynamic.DynamicParameterEntity
import com.lanberix.streamline.data.dao.dynamic.DynamicParametersStructure
import com.lanberix.streamline.data.db.Migration15to16
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.providers.MultiServerProvider

import net.sqlcipher.database.SQLiteDatabase

/**
 * Convert old global reference value from json:
 * {model=res.partner, display=..., id=1}
 *
 * to new value like:
 * res.partner/1
 *
 * Global reference fields of all custom objects on all servers are converted:
 * we find all global references data and convert values
 */

internal class Migration15To16Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
    private val configProvider: ConfigProvider
) : Migration15to16 {

    private val TAG = Migration15To16Impl::class.qualifiedName

    /**
     * Set at the start of migrate and used by the query and update helpers; calling those helpers
     * before migrate throws, because the property is still uninitialized.
     */
    private lateinit var database: SupportSQLiteDatabase

    override fun migrate(
        database: SupportSQLiteDatabase
    ) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")

        for (server in multiServerProvider.getAllAvailableHosts()) {

            // The old database is opened only to read ids and is closed before any conversion, so
            // all updates below go to the migration database, not to this one.
            val oldDatabase = getOldDatabase(server)
            val customObjectsIds = getCustomObjectIds(oldDatabase)
            oldDatabase.close()

            logger.toDebug("$TAG server: $server, local objects count: ${customObjectsIds.size}")

            for (id in customObjectsIds) {
                val dynamicsTableName = DynamicParametersStructure.getTableName(id, server)
                convertGlobalReferenceFields(dynamicsTableName)
            }
        }
        // Written once after every server loop finishes, so an exception that escapes earlier,
        // such as one from opening an old database, leaves the stored version unchanged.
        configProvider.putIntAsync("config_database_version_code", DBHelper.version, false)
        logger.toDebug("$TAG finished")
    }

    private fun getOldDatabase(server: String): SQLiteDatabase {
        val oldHelper = DBHelper(context, server, false)
        return oldHelper.getReadableDatabase(oldHelper.password)
    }

    private fun getCustomObjectIds(oldDatabase: SQLiteDatabase): List<Int> {
        val query = "SELECT id FROM customobject"
        val cursor = oldDatabase.rawQuery(query, null)
        // A null cursor gives an empty list, so that server has no tables to convert.
        return cursor?.let {
            val ids = readIds(it)
            it.close()
            ids
        } ?: emptyList()
    }

    private fun readIds(cursor: Cursor): List<Int> {
        val ids = mutableListOf<Int>()
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0))
        }
        return ids
    }

    private fun convertGlobalReferenceFields(dynamicsTableName: String) {
        val globRefs = getGlobalReferences(dynamicsTableName)

        if (globRefs.isEmpty()) {
            return
        }

        logger.toDebug("$TAG FOUND $dynamicsTableName globRefs.size: ${globRefs.size}")

        try {
            val gson = Gson()
            // Failures for each row are caught inside convertGlobRefValue, so one bad value is
            // logged and skipped while the remaining rows are still converted.
            globRefs.forEach {
                convertGlobRefValue(dynamicsTableName, gson, it)
            }
        } catch (e: Exception) {
            logger.toError("$TAG sql execution error: ${e.message}")
        }
    }

    private fun getGlobalReferences(dynamicsTableName: String): List<DynamicParameterEntity> {

        // The regex removes each newline together with the indentation after it, so the statement
        // becomes one line. Keywords stay apart only because each line ends with a space, for
        // example "FROM t  WHERE field_type = ...".
        val sql = """
            SELECT * FROM $dynamicsTableName  
            WHERE field_type = ${FieldType.GLOBAL_REFERENCE.id} 
                    AND value IS NOT NULL 
        """.replace("\n\\s+".toRegex(), "")

        var cursor: Cursor? = null
        var result: List<DynamicParameterEntity> = emptyList()

        try {
            cursor = database.query(sql)

            result = cursor?.let { cursor ->
                val list = mutableListOf<DynamicParameterEntity>()
                while (cursor.moveToNext()) {
                    list.add(DynamicParameterEntity(cursor))
                }
                list
            } ?: emptyList()
        } catch (e: Exception) {
            // Any query error, such as a missing table, is logged and leaves result as the empty
            // list, so the caller skips that table.
            logger.toError("$TAG sql execution error: ${e.message}")
        } finally {
            cursor?.close()
        }

        return result
    }

    private fun convertGlobRefValue(
        dynamicsTableName: String,
        gson: Gson,
        dynamic: DynamicParameterEntity
    ) {
        try {
            // Values that are not JSON of the old shape fail here; nothing is updated for that row
            // and only an error is logged.
            val oldGlobRefValue = gson.fromJson(
                dynamic.value, OldGlobalReferenceValue::class.java
            )
            val newGlobRefValue = GlobalReferenceValue(
                model = oldGlobRefValue.model,
                id = oldGlobRefValue.id
            )
            updateGlobRefValue(
                dynamicsTableName, dynamic.id, dynamic.recordId, newGlobRefValue.toString()
            )
            logger.toDebug(
                "$TAG CORRECTED id: ${dynamic.id}, recordId: ${dynamic.recordId}, oldValue: ${dynamic.value}, newValue: $newGlobRefValue"
            )
        } catch (e: Exception) {
            logger.toError("$TAG sql parse old global reference value error: ${e.message}")
        }
    }

    private fun updateGlobRefValue(
        dynamicsTableName: String, id: Int, recordId: Int, value: String
    ) {
        // the value is bound as an argument, not written into the statement
        val sql = """
            UPDATE $dynamicsTableName 
            SET value = ? 
            WHERE id = $id 
                AND record_id = $recordId 
                AND field_type = ${FieldType.GLOBAL_REFERENCE.id}
        """.replace("\n\\s+".toRegex(), "")

        // Matching on id, record_id and the global reference field type updates only the row that
        // was read. The same newline stripping applies, so every line of this statement must also
        // end with a space.
        database.execSQL(sql, arrayOf<Any?>(value))
        logger.toDebug("$TAG sql = $sql")
    }

}
