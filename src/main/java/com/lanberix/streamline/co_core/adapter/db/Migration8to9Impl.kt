/*
 * Sets both the hash and the fields hash to "-1" in the serialized hash list of every customobject
 * row, in each server's own database. migrate opens the server's database through getDatabase,
 * queries all rows and passes the cursor to clearHashes. clearHashes deserializes the blob in
 * column 3, edits it, serializes it back and updates the row whose id is in column 4. It closes
 * the cursor and the database after the last row. The finally block in migrate then closes them
 * only when an exception has left the database open.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration8to9
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import android.database.Cursor

import net.sqlcipher.database.SQLiteDatabase

/**
 * Database migration 8-9
 *
 * Clears the object and fields hashes
 */
class Migration8to9Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
    private val deviceService: DeviceService,
) : Migration8to9 {

    private lateinit var database: SupportSQLiteDatabase

    /**
     * Prefix for this migration's log lines.
     */
    private val TAG = Migration8to9Impl::class.qualifiedName

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        // Rows have no catch of their own. One blob that fails to deserialize stops that server;
        // the servers after it still run.
        multiServerProvider.getAllAvailableHosts().forEach { server ->
            try {
                val database = getDatabase(server)
                // SELECT * is needed because clearHashes reads the hash blob and the id by column
                // position.
                val cursor = database.rawQuery("SELECT * FROM customobject", null)
                // When rawQuery returns null, the elvis branch only closes the database.
                cursor?.apply {
                    try {
                        clearHashes(database)
                    } finally {
                        // After a normal run, clearHashes has already closed both, so isOpen is
                        // false and nothing more happens. After an exception mid-loop the database
                        // is still open, and both are closed here.
                        if (database.isOpen) {
                            close()
                            database.close()
                        }
                    }
                } ?: database.close()
            } catch (e: Exception) {
                logger.toError(e)
            }
        }
    }

    private fun getDatabase(server: String): SQLiteDatabase {
        val databaseHelper = DBHelper(context, server, false)
        return databaseHelper.getReadableDatabase(databaseHelper.password)
    }

    /**
     * Rewrites each row from the cursor's position to the end. Example: the row with id 7 gets
     * UPDATE customobject SET hashes = <new blob> WHERE id = '7'. An exception from any row leaves
     * the loop, so the closing calls at the end are skipped.
     */
    private fun Cursor.clearHashes(database: SQLiteDatabase) {
        while (this.moveToNext()) {
            val recordId: Int = this.getInt(4)
            val hashBytes = this.getBlob(3)
            // The target type comes from this declared variable, since the cast inside deserialize
            // is unchecked.
            val hashes: CustomObject.ListHash = hashBytes.deserialize()

            val editHashes = CustomObject.ListHashBuilder().apply {
                setHashes(hashes)
                setHash("-1")
                setFieldsHash("-1")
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
        }
        this.close()
        database.close()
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
