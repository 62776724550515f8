/*
 * Resets the stored hashes and field lists of every custom object on each available server,
 * working directly in each server's own SQLCipher database opened through DBHelper. For each host,
 * migrate selects all customobject rows and passes the cursor and database to
 * clearHashesAndFields. That method deserializes each row's hash blob, rebuilds it through a
 * builder, updates the row, and then closes both the cursor and the database. Blobs are read and
 * written with Java object serialization through the two generic helpers.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration16to17
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import net.sqlcipher.database.SQLiteDatabase

internal class Migration16to17Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider
) : Migration16to17 {

    private val TAG = Migration16to17Impl::class.qualifiedName
    private var database: SupportSQLiteDatabase? = null

    override fun migrate(
        database: SupportSQLiteDatabase
    ) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        try {
            // One try wraps the whole loop over hosts, so an exception on one host is logged and
            // the hosts after it are not processed.
            multiServerProvider.getAllAvailableHosts().forEach {
                val db = getDatabase(it)
                val query = "SELECT * FROM customobject"
                val cursor = db.rawQuery(query, null)
                // With no cursor there is nothing to reset, so only the database is closed here.
                if (cursor != null) {
                    clearHashesAndFields(cursor, db)
                } else {
                    db.close()
                }
            }
        } catch (e: Exception) {
            logger.toError(e)
        }

    }

    private fun getDatabase(server: String): SQLiteDatabase {
        val oldHelper = DBHelper(context, server, false)
        return oldHelper.getReadableDatabase(oldHelper.password)
    }

    // Sets hash and fields hash to "-1" and fields to an empty list for every custom object
    private fun clearHashesAndFields(cursor: Cursor, db: SQLiteDatabase) {
        val emptyFields = mutableListOf<Any>()
        // Serialized once, and the same bytes are stored for every row.
        val serializedEmptyFields = serialize(emptyFields)
        while (cursor.moveToNext()) {
            // Columns are read by position from SELECT *, so column 4 must be the id and column 3
            // the hashes blob; reordering the table's columns would break these reads.
            val id = cursor.getInt(4)
            val bytes = cursor.getBlob(3)
            val hashes: CustomObject.ListHash = deserialize(bytes)
            val builder = CustomObject.ListHashBuilder()
            builder.setHashes(hashes)
            builder.setHash("-1")
            builder.setFieldsHash("-1")
            val cv = ContentValues().apply {
                put("hashes", serialize(builder.build()))
                put("fields", serializedEmptyFields)
            }
            db.update("customobject", cv, "id = ?", arrayOf(id.toString()))
        }
        cursor.close()
        db.close()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> deserialize(bytes: ByteArray): T {
        val bis = ByteArrayInputStream(bytes)
        val input = ObjectInputStream(bis)
        try {
            // The cast is unchecked because of type erasure, so a blob of another type fails with
            // ClassCastException at the caller's assignment, such as the ListHash variable, and
            // not here.
            return input.readObject() as T
        } finally {
            bis.close()
            input.close()
        }
    }

    private fun <T> serialize(obj: T): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = ObjectOutputStream(bos)
        try {
            out.writeObject(obj)
            return bos.toByteArray()
        } finally {
            bos.close()
            out.close()
        }
    }
}
