/*
 * Adds a fields_alignment TEXT column to the customlayout table and sets the layouts hash to "-1"
 * in every customobject row of each server's own encrypted database, for the servers returned by
 * getAllAvailableHosts. migrate opens each server's database through DBHelper, runs the ALTER,
 * queries all customobject rows and hands the cursor to clearLayoutsHashes. clearLayoutsHashes
 * reads each row's blob, edits it and writes it back using the private Java-serialization helpers.
 * Failures are logged rather than thrown, and the server's database is closed in the finally
 * block.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration20to21
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import net.sqlcipher.database.SQLiteDatabase

class Migration20to21Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
) : Migration20to21 {

    /**
     * Prefix for this migration's log lines.
     */
    private val TAG = Migration20to21Impl::class.qualifiedName

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        try {
            multiServerProvider.getAllAvailableHosts().forEach { server ->
                val databaseHelper: DBHelper = DBHelper(context, server, false)
                val database: SQLiteDatabase = databaseHelper.getReadableDatabase(databaseHelper.password)
                try {
                    // If this ALTER throws, for example because the column already exists, control
                    // jumps to the catch, so this server's hash rows are never rewritten.
                    val query = "ALTER TABLE `customlayout` ADD COLUMN `fields_alignment` TEXT"
                    database.execSQL(query)
                    logger.toDebug("$TAG fields_alignment column added for server: $server")

                    // SELECT * is needed because clearLayoutsHashes reads columns by position:
                    // column 3 as the hash blob and column 4 as the row id.
                    val cursor = database.rawQuery("SELECT * FROM customobject", null)
                    // A null cursor skips the rewrite. A non-null cursor is closed at the end of
                    // clearLayoutsHashes.
                    cursor?.apply {
                        clearLayoutsHashes(database)
                    }
                } catch (e: Exception) {
                    logger.toError(e)
                } finally {
                    database.close()
                }
            }
        } catch (e: Exception) {
            // Catches what is thrown outside the per-server try, such as DBHelper failing to open
            // a database, which also ends the loop for the remaining servers.
            logger.toError(e)
        }
    }

    /**
     * Walks the cursor to its end, replaces each row's hash list with one whose layouts hash is
     * "-1", writes it back by id, then closes the cursor. Each row has its own try, so a blob that
     * fails to deserialize is logged and the next row still runs. Example: the row with id 12 gets
     * UPDATE customobject SET hashes = <new blob> WHERE id = '12'.
     */
    private fun Cursor.clearLayoutsHashes(database: SQLiteDatabase) {

        while (this.moveToNext()) {
            try {

                val recordId: Int = this.getInt(4)
                val hashBytes = this.getBlob(3)
                // The target type is inferred from this declared variable, since the cast inside
                // deserialize is unchecked.
                val hashes: CustomObject.ListHash = hashBytes.deserialize()

                val editHashes = CustomObject.ListHashBuilder().apply {
                    setHashes(hashes)
                    setLayoutsHash("-1")
                }

                val values = ContentValues().apply {
                    put("hashes", editHashes.build().serialize())
                }

                database.update(
                    "customobject",
                    values,
                    "id = ?",
                    arrayOf(recordId.toString())
                )


            } catch (e: Exception) {
                logger.toError(e)
            }
        }

        this.close()
    }

    /**
     * Reads one Java-serialized object from the blob. Both streams are closed even when readObject
     * throws.
     */
    private fun <T> ByteArray.deserialize(): T {
        val bis = ByteArrayInputStream(this)
        val input = ObjectInputStream(bis)
        return try {
            input.readObject() as T
        } finally {
            bis.close()
            input.close()
        }
    }

    /**
     * Java-serializes the receiver. The byte array is captured inside the try, before the finally
     * block closes both streams.
     */
    private fun <T> T.serialize(): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = ObjectOutputStream(bos)
        return try {
            out.writeObject(this)
            bos.toByteArray()
        } finally {
            bos.close()
            out.close()
        }
    }

}
