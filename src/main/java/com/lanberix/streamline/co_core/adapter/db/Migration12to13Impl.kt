/*
 * Applies a per-host rewrite of the customobject hash lists that sets the overall, views, layouts
 * and filters hashes to "-1". migrate opens each host's encrypted database through DBHelper and
 * passes the customobject cursor to clearFormsHashes. clearFormsHashes deserializes, rebuilds,
 * reserializes and updates each row by id, then closes both the cursor and the database.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration12to13
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class Migration12to13Impl constructor(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider
) : Migration12to13 {

    private val TAG = Migration12to13Impl::class.qualifiedName

    private lateinit var database: SupportSQLiteDatabase

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        // The try encloses the whole loop, so an exception on one host is logged and the remaining
        // hosts are skipped; nothing is rethrown.
        try {
            multiServerProvider.getAllAvailableHosts().forEach {
                getDatabase(it).apply {
                    // The cursor is not wrapped in use here because clearFormsHashes closes it
                    // along with the database; a null cursor makes the elvis branch close the
                    // database instead.
                    rawQuery(
                        "SELECT * FROM customobject",
                        null
                    )?.let { cursor ->
                        clearFormsHashes(cursor, this)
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
     * at index 3. For a row with id 12, the update's where-argument is "12".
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
                setViewsHash("-1")
                setLayoutsHash("-1")
                setFiltersHash("-1")
            }
            val contentValues = ContentValues().apply {
                put("hashes", serialize(listHashBuilder.build()))
            }
            db.update("customobject", contentValues, "id = ?", arrayOf(id.toString()))
        }
        // Both closes run only after the loop has ended without an exception.
        cursor.close()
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
     * obj must be Serializable, or writeObject throws NotSerializableException; the returned bytes
     * are what deserialize reads back.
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
