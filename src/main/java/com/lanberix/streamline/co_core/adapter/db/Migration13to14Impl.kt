package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.data.db.Migration13to14
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class Migration13to14Impl constructor(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider,
    private val deviceService: DeviceService
) : Migration13to14 {

    companion object {
        /**
         * Prefix for the log lines written by migrate.
         */
        private val TAG = Migration13to14Impl::class.qualifiedName
    }

    private lateinit var database: SupportSQLiteDatabase

    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")
        // addColumn and the cursor-based clearActionsHashes catch and log their own errors, so
        // this catch mainly sees failures in listing hosts, opening or closing a database, or
        // running the customobject query. Such a failure also skips the remaining hosts.
        try {
            multiServerProvider.getAllAvailableHosts().forEach {
                getDatabase(it).apply {
                    addColumn(this, "customaction", "view_mode")
                    addColumn(this, "customaction", "view_type")
                    clearActionsHashes(this)
                    // This is the only close of the host database; none of the helpers below close
                    // it.
                    close()
                }

            }
        } catch (e: Exception) {
            logger.toError(e)
        }
    }

    private fun getDatabase(server: String): SQLiteDatabase{
        val helper = DBHelper(context, server, false)
        val db = helper.getReadableDatabase(helper.password)
        return db
    }

    /**
     * Errors are logged rather than thrown, so a failed ALTER TABLE does not stop
     * clearActionsHashes from running afterwards.
     */
    private fun addColumn(db: SQLiteDatabase, tableName: String, columnName: String) {
        try {
            val cursor = db.rawQuery("PRAGMA table_info($tableName)", null)
            var columnExists = false

            cursor?.apply {
                while (moveToNext()) {
                    val curColumnName = getString(getColumnIndexOrThrow("name"))
                    if (curColumnName == columnName) {
                        columnExists = true
                        break
                    }
                }
                close()
            }

            if (!columnExists) {
                // New columns have type TEXT and default NULL, so existing rows read null for
                // them.
                db.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName TEXT DEFAULT NULL")
            }
        } catch (e: Exception) {
            logger.toError(e)
        }
    }

    /**
     * A null cursor means nothing is rewritten. A returned cursor is closed here after its rows
     * are processed, while db stays open for migrate to close.
     */
    private fun clearActionsHashes(db: SQLiteDatabase) {
        db.rawQuery(
            "SELECT * FROM customobject",
            null
        )?.let { cursor ->
            clearActionsHashes(cursor, db)
            cursor.close()
        }
    }

    /**
     * Columns are read by position from SELECT *, so the id must stay at index 4 and the hash blob
     * at index 3.
     */
    private fun clearActionsHashes(cursor: Cursor, db: SQLiteDatabase) {
        try {
            while (cursor.moveToNext()) {
                // column 4 holds the row id, column 3 the serialized hashes
                val id = cursor.getInt(4)
                val hashesByteArray = cursor.getBlob(3)
                val hashes = deserialize<CustomObject.ListHash>(hashesByteArray)
                val listHashBuilder = CustomObject.ListHashBuilder().apply {
                    setHashes(hashes)
                    setHash("-1")
                    setActionsHash("-1")
                }
                val contentValues = ContentValues().apply {
                    put("hashes", serialize(listHashBuilder.build()))
                }
                db.update("customobject", contentValues, "id = ?", arrayOf(id.toString()))
            }
        } catch (e: Exception) {
            logger.toError(e)
        }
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
     * are the form that deserialize reads back.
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
