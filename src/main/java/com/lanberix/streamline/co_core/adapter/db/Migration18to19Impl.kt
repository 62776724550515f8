/*
 * For every available server, opens that server's encrypted database through DBHelper. It rebuilds
 * the CustomForm table with ORMLite and then rewrites the serialized hashes of every customobject
 * row. The table rebuild goes through the helper's ConnectionSource, while the hash updates go
 * through the database returned by getReadableDatabase, which is closed in the finally after both
 * steps. The database passed to migrate is not used.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import androidx.sqlite.db.SupportSQLiteDatabase

import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.form.CustomForm
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration18to19
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.sql.SQLException

import net.sqlcipher.database.SQLiteDatabase

/**
 * Deletes all forms data by recreating the forms table
 * and resets the stored hashes of every custom object.
 */
class Migration18to19Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
): Migration18to19 {
    private val TAG = Migration18to19Impl::class.qualifiedName

    /**
     * For every server, the forms table is dropped and recreated, and then the hashes of each
     * customobject row are reset. An exception for a single row is logged and that row is skipped.
     * Any other exception stops the remaining servers and is only logged.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")

        try {
            multiServerProvider.getAllAvailableHosts().forEach { server ->
                val databaseHelper = DBHelper(context, server, false)

                val db = databaseHelper.getReadableDatabase(databaseHelper.password)

                try {
                    val connectionSource = databaseHelper.connectionSource

                    recreateFormsTable(connectionSource)

                    db.rawQuery("SELECT * FROM customobject", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            try {
                                clearFormsHashes(cursor, db)
                            } catch (e: Exception) {
                                logger.toError(e)
                            }
                        }
                    }
                } finally {
                    db.close()
                }
            }
        } catch (e: Exception) {
            logger.toError(e)
        }
    }

    private fun recreateFormsTable(connectionSource: ConnectionSource) {
        try {
            // ignoreErrors is true, so a missing forms table does not throw, and createTable then
            // builds the table from the CustomForm mapping. A SQLException is only logged here, so
            // the hash reset still runs for this server.
            TableUtils.dropTable<CustomForm, Any>(connectionSource, CustomForm::class.java, true)
            TableUtils.createTable(connectionSource, CustomForm::class.java)
        } catch (e: SQLException) {
            logger.toError("$TAG error: ${e.message}")
        }
    }

    private fun clearFormsHashes(cursor: Cursor, db: SQLiteDatabase) {
        // Columns are read by position, the id from index 4 and the hashes blob from index 3. This
        // depends on the column order that SELECT * returns for customobject.
        val id = cursor.getInt(4)
        val blob = cursor.getBlob(3)
        val hashes: CustomObject.ListHash = deserialize(blob)

        // The builder starts from the stored ListHash and then sets hash and forms hash to -1. The
        // built object replaces the blob of the row with the same id.
        val listHashBuilder = CustomObject.ListHashBuilder().apply {
            setHashes(hashes)
            setHash("-1")
            setFormsHash("-1")
        }

        val values = ContentValues().apply {
            put("hashes", serialize(listHashBuilder.build()))
        }

        db.update("customobject", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * The cast to T is unchecked, so a blob holding another type fails only when the result is
     * assigned to ListHash. That exception is caught per row in migrate.
     */
    private fun <T> deserialize(bytes: ByteArray): T =
        ByteArrayInputStream(bytes).use { bis ->
            ObjectInputStream(bis).use { it.readObject() as T }
        }

    private fun <T> serialize(obj: T): ByteArray =
        ByteArrayOutputStream().use { bos ->
            ObjectOutputStream(bos).use { out ->
                out.writeObject(obj)
                bos.toByteArray()
            }
        }
}
