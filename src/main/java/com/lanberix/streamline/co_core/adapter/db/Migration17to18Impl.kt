/*
 * Rebuilds the users table in the separate database of every available server, copying each old
 * row into a new table with a fixed column list. migrate opens each server's database through
 * getDatabase and renames users to temp_users. It then creates the new table and passes a cursor
 * over the old rows to migrateUserData, which builds one ContentValues per row. Columns that older
 * tables may lack are read with null or default fallbacks. The instance blob is decoded by
 * deserializeInstance and written back by serialize, and gson is used only by the JSON fallback in
 * deserializeInstance.
 */
package com.lanberix.streamline.co_core.adapter.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import androidx.sqlite.db.SupportSQLiteDatabase

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.core.controller.manager.DBHelper
import com.lanberix.streamline.core.json.converter.CustomInstanceConverter
import com.lanberix.streamline.data.db.Migration17to18
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.MultiServerProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import kotlin.text.Charsets

import net.sqlcipher.database.SQLiteDatabase

class Migration17to18Impl(
    private val context: Context,
    private val logger: Logger,
    private val multiServerProvider: MultiServerProvider
) : Migration17to18 {

    private lateinit var database: SupportSQLiteDatabase
    private val TAG = Migration17to18Impl::class.qualifiedName
    /**
     * Gson with CustomInstanceConverter registered, so the JSON fallback builds CustomInstance
     * through that converter.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(CustomInstance::class.java, CustomInstanceConverter())
        .create()

    /**
     * The passed-in database is stored but not changed; all work goes to the per-server databases.
     * An exception for one server is logged and that server is skipped; the remaining servers
     * are still migrated.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        logger.toDebug("$TAG started")
        this.database = database
        logger.toDebug("$TAG availableHosts count: ${multiServerProvider.getAllAvailableHosts().size}")

        multiServerProvider.getAllAvailableHosts().forEach { server ->
            try {
                val db = getDatabase(server)
                try {
                    val tempTable = "temp_users"
                    // The rename, create, copy and drop steps must run in this order because the
                    // new table takes the name users. The cursor is opened on the renamed table
                    // and is read only after the new table exists.
                    db.execSQL("ALTER TABLE users RENAME TO $tempTable")
                    val cursor = db.rawQuery("SELECT * FROM $tempTable", null)

                    if (cursor != null) {
                        logger.toDebug("$TAG Migrating users for server: $server")
                        createNewUsersTable(db)
                        // A row that fails is logged and skipped inside migrateUserData, so this
                        // call returns normally and the steps that follow still run.
                        migrateUserData(cursor, db)
                        cursor.close()
                        db.execSQL("DROP TABLE IF EXISTS $tempTable")
                    } else {
                        logger.toDebug("$TAG No users found for server: $server, skipping migration")
                    }
                } finally {
                    // The database is closed even when a step throws. The exception then reaches
                    // the catch below, and the servers after this one are still migrated.
                    db.close()
                }
            } catch (e: Exception) {
                logger.toError("Migration failed for server $server: ${e.message}")
            }
        }
    }

    /**
     * Opens the encrypted database of one server, passing the helper's own password to
     * getReadableDatabase. The caller owns the returned database and closes it.
     */
    private fun getDatabase(server: String): SQLiteDatabase {
        val databaseHelper =
            DBHelper(context, server, false)
        return databaseHelper.getReadableDatabase(databaseHelper.password)
    }

    /**
     * The column names defined here are the ones the insert in migrateUserData fills.
     * 2fa_activated and 2fa_secret are quoted because an SQL identifier that starts with a digit
     * must be quoted. role and the list columns are BLOBs that are copied byte for byte.
     */
    private fun createNewUsersTable(db: SQLiteDatabase) {
        logger.toDebug("$TAG Creating new users table")
        db.execSQL("""
            CREATE TABLE users (
                uniqueId INTEGER PRIMARY KEY,
                server TEXT NOT NULL,
                id INTEGER NOT NULL,
                login TEXT NOT NULL,
                password TEXT,
                role BLOB,
                session TEXT,
                jwt TEXT,
                session_status TEXT,
                session_confirm_message TEXT,
                otp_token TEXT,
                "2fa_activated" INTEGER,
                "2fa_secret" TEXT,
                two_fa_on INTEGER,
                name TEXT,
                surname TEXT,
                email TEXT,
                loggedTime INTEGER,
                time INTEGER,
                allowed_function BLOB,
                workgroups BLOB,
                failed_attempts INTEGER,
                settings_hash TEXT,
                regions BLOB,
                zones BLOB,
                managers BLOB,
                instance BLOB
            )
        """)
    }

    /**
     * Reads every remaining cursor row and inserts a rebuilt copy into users. uniqueId is copied,
     * so primary keys keep their old values. Required columns use getColumnIndexOrThrow, so if the
     * old table lacks one, for example name, each row throws IllegalArgumentException, which is
     * logged, and the row is skipped. migratedCount counts rows whose insert returned without
     * throwing.
     */
    private fun migrateUserData(cur: Cursor, db: SQLiteDatabase) {
        var migratedCount = 0

        while (cur.moveToNext()) {
            try {
                // Handle instance deserialization
                val instanceBytes = cur.getBlob(cur.getColumnIndexOrThrow("instance"))
                // A null blob or one that cannot be decoded yields a default-constructed
                // CustomInstance, so the row is still migrated.
                val instance = deserializeInstance(instanceBytes) ?: CustomInstance()

                val values = ContentValues().apply {
                    put("uniqueId", cur.getInt(cur.getColumnIndexOrThrow("uniqueId")))
                    put("server", cur.getString(cur.getColumnIndexOrThrow("server")))
                    put("id", cur.getInt(cur.getColumnIndexOrThrow("id")))
                    put("login", cur.getString(cur.getColumnIndexOrThrow("login")))
                    put("password", cur.getString(cur.getColumnIndexOrThrow("password")))
                    put("role", cur.getBlob(cur.getColumnIndexOrThrow("role")))
                    put("session", cur.getString(cur.getColumnIndexOrThrow("session")))
                    put("jwt", cur.getString(cur.getColumnIndexOrThrow("jwt")))
                    put("session_status", cur.getString(cur.getColumnIndexOrThrow("session_status")))
                    put("session_confirm_message", cur.getString(cur.getColumnIndexOrThrow("session_confirm_message")))

                    // Handle potentially missing columns
                    put("otp_token", getStringOrNull(cur, "otp_token"))
                    // The ContentValues key carries the quotes so the generated INSERT names the
                    // column as a quoted identifier, while the cursor lookup uses the bare name
                    // the cursor reports.
                    put("\"2fa_activated\"", getIntOrDefault(cur, "2fa_activated", 0))
                    put("\"2fa_secret\"", getStringOrNull(cur, "2fa_secret"))
                    put("two_fa_on", getIntOrDefault(cur, "two_fa_on", 0))

                    // Handle regular columns with proper type conversion
                    put("name", cur.getString(cur.getColumnIndexOrThrow("name")))
                    put("surname", cur.getString(cur.getColumnIndexOrThrow("surname")))
                    put("email", cur.getString(cur.getColumnIndexOrThrow("email")))

                    // Handle timestamps and converters
                    put("loggedTime", cur.getLong(cur.getColumnIndexOrThrow("loggedTime")))
                    put("time", cur.getLong(cur.getColumnIndexOrThrow("time")))
                    put("allowed_function", cur.getBlob(cur.getColumnIndexOrThrow("allowed_function")))
                    put("workgroups", cur.getBlob(cur.getColumnIndexOrThrow("workgroups")))
                    put("failed_attempts", cur.getInt(cur.getColumnIndexOrThrow("failed_attempts")))
                    put("settings_hash", cur.getString(cur.getColumnIndexOrThrow("settings_hash")))

                    // Handle additional fields
                    put("regions", cur.getBlob(cur.getColumnIndexOrThrow("regions")))
                    put("zones", cur.getBlob(cur.getColumnIndexOrThrow("zones")))
                    put("managers", cur.getBlob(cur.getColumnIndexOrThrow("managers")))
                    // The instance is always written back in Java serialization form, so an
                    // instance stored as JSON in the old table is converted here.
                    put("instance", serialize(instance))
                }

                db.insert("users", null, values)
                migratedCount++
            } catch (e: Exception) {
                // The -1 only fills the log message; getIntOrDefault does not throw on a missing
                // column, so logging the failure does not fail too.
                logger.toError("Failed to migrate user with uniqueId ${getIntOrDefault(cur, "uniqueId", -1)}: ${e.message}")
            }
        }
        logger.toDebug("$TAG Migrated $migratedCount users successfully")
    }

    // Helper function to safely get String or null
    private fun getStringOrNull(cursor: Cursor, columnName: String): String? {
        return try {
            val index = cursor.getColumnIndex(columnName)
            if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) else null
        } catch (e: Exception) {
            null
        }
    }

    // Helper function to safely get Int or default value
    private fun getIntOrDefault(cursor: Cursor, columnName: String, default: Int): Int {
        return try {
            val index = cursor.getColumnIndex(columnName)
            if (index >= 0 && !cursor.isNull(index)) cursor.getInt(index) else default
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Tries Java object deserialization first. Only InvalidClassException, raised when the stored
     * class description no longer matches CustomInstance, falls back to reading the bytes as UTF-8
     * JSON through gson. Any other failure, including a ClassCastException from the cast, is
     * logged and gives null.
     */
    private fun deserializeInstance(bytes: ByteArray?): CustomInstance? {
        if (bytes == null) return null
        return try {
            val bis = ByteArrayInputStream(bytes)
            val ois = ObjectInputStream(bis)
            val instance = ois.readObject() as CustomInstance
            ois.close()
            instance
        } catch (e: InvalidClassException) {
            logger.toDebug("$TAG Failed to deserialize instance due to class incompatibility, attempting JSON conversion")
            try {
                // Attempt to read as JSON if object deserialization fails
                val jsonStr = String(bytes, Charsets.UTF_8)
                gson.fromJson(jsonStr, CustomInstance::class.java)
            } catch (e: Exception) {
                logger.toError("$TAG JSON conversion failed: ${e.message}")
                null
            }
        } catch (e: Exception) {
            logger.toError("$TAG Deserialization failed: ${e.message}")
            null
        }
    }
    /**
     * Writes obj with Java serialization, the format deserializeInstance tries first. Both streams
     * are closed by use.
     */
    private fun <T> serialize(obj: T): ByteArray {
        return ByteArrayOutputStream().use { bos ->
            ObjectOutputStream(bos).use { out ->
                out.writeObject(obj)
                bos.toByteArray()
            }
        }
    }
}
