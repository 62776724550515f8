/*
 * Resets part of the serialized hash list stored in each customobject row, for every host the
 * multi-server provider reports. migrate opens each host's encrypted database through DBHelper and
 * passes a customobject cursor to clearFormsHashes. clearFormsHashes deserializes each row's hash
 * blob, rebuilds it through ListHashBuilder with the overall hash and the forms hash set to "-1",
 * and writes it back by row id. The rows changed belong to the per-host databases, not to the
 * database handed to migrate.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration10to11
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class Migration10to11Impl constructor(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider
) : Migration10to11 {

    private val TAG = Migration10to11Impl::class.qualifiedName

    private lateinit var database: SupportSQLiteDatabase

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        // The try encloses the whole loop, so an exception on one host is logged and the hosts
        // after it are skipped; nothing is rethrown.
        try {
            multiServerProvider.getAllAvailableHosts().forEach {
                getDatabase(it).apply {
                    // A returned cursor is closed by use after clearFormsHashes, which also closes
                    // the database; a null cursor makes the elvis branch close the database
                    // directly.
                    rawQuery(
                        "SELECT * FROM customobject",
                        null
                    )?.let { cursor ->
                        cursor.use { clearFormsHashes(it, this) }
                    } ?: close()
                }

            }
        } catch (e: Exception) {
            logger.toError(e)
        }
    }

    /**
     * Opens one host's encrypted database with the password its DBHelper holds; the caller must
     * close the returned handle.
     */
    private fun getDatabase(server: String): SQLiteDatabase{
        val helper = DBHelper(context, server, false)
        val db = helper.getReadableDatabase(helper.password)
        return db
    }

    /**
     * Columns are read by position from SELECT *, so the id must stay at index 4 and the hash blob
     * at index 3. db is closed at the end and must not be used afterwards.
     */
    private fun clearFormsHashes(cursor: Cursor, db: SQLiteDatabase) {
        while (cursor.moveToNext()) {
            // column 4 holds the row id, column 3 the serialized hashes
            val id = cursor.getInt(4)
            val hashesByteArray = cursor.getBlob(3)
            val hashes = deserialize<CustomObject.ListHash>(hashesByteArray)
            val listHashBuilder = CustomObject.ListHashBuilder().apply {
                setHashes(hashes)
                setHash("-1")
                setFormsHash("-1")
            }
            val contentValues = ContentValues().apply {
                put("hashes", serialize(listHashBuilder.build()))
            }
            // For a row with id 7 the where-argument is "7", and only that row's hashes column is
            // replaced.
            db.update("customobject", contentValues, "id = ?", arrayOf(id.toString()))
        }
        db.close()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> deserialize(bytes: ByteArray): T {
        var bis: ByteArrayInputStream? = null
        var ois: ObjectInputStream? = null
        try {
            bis = ByteArrayInputStream(bytes)
            ois = ObjectInputStream(bis)
            return ois.readObject() as T
        } finally {
            bis?.close()
            ois?.close()
        }
    }

    /**
     * obj must be Serializable, or writeObject throws NotSerializableException.
     */
    private fun <T> serialize(obj: T): ByteArray {
        var bos: ByteArrayOutputStream? = null
        var out: ObjectOutputStream? = null
        try {
            bos = ByteArrayOutputStream()
            out = ObjectOutputStream(bos)
            out.writeObject(obj)
            return bos.toByteArray()
        } finally {
            bos?.close()
            out?.close()
        }
    }
}
