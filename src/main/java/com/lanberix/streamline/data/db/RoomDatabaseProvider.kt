/*
 * Keeps one encrypted Room database per server name and exposes whichever was chosen by the latest
 * connect call. Connect reuses a cached instance or builds a new one, then makes it current.
 * GetDatabase returns null until connect has run once.
 */
package com.lanberix.streamline.data.db

import android.content.Context

import androidx.collection.SimpleArrayMap
import androidx.room.Room

import com.commonsware.cwac.saferoom.SafeHelperFactory
import com.lanberix.streamline.data.utils.EncryptionUtils

internal class RoomDatabaseProvider(
    private val context: Context
) : DatabaseProvider {

    /**
     * Current database, which stays null before the first connect.
     */
    private var coDatabase: CODatabase? = null
    /**
     * Cache of built databases keyed by server; the capacity of 3 only presizes the map, which
     * grows as needed.
     */
    private val connected = SimpleArrayMap<String, CODatabase>(3)

    override fun getDatabase(): CODatabase? = coDatabase

    override fun connect(server: String) {
        coDatabase = connected[server] ?: makeNewInstance(server)
        // Putting a cached instance back changes nothing, while a freshly built one is added so
        // later connects to that server reuse it.
        coDatabase?.also { connected.put(server, it) }
    }

    private fun makeNewInstance(server: String): CODatabase {
        // The passphrase is derived from the server string through EncryptionUtils, so each
        // server's file gets its own key.
        val passphrase: CharArray = EncryptionUtils.encryptDecrypt(server).toCharArray()
        val factory = SafeHelperFactory(passphrase)
        // Each server gets a separate file name, and the listed migrations give Room an upgrade
        // path from older schema versions.
        return Room.databaseBuilder(context, CODatabase::class.java, "co_db_$server")
            .openHelperFactory(factory)
            .addMigrations(
                CODatabase.MIGRATION_1_2,
                CODatabase.MIGRATION_2_3,
                CODatabase.MIGRATION_3_4,
                CODatabase.COMigration4to5(),
                CODatabase.MIGRATION_5_6,
                CODatabase.COMigration6to7(),
                CODatabase.COMigration7to8(),
                CODatabase.COMigration8to9(),
                CODatabase.COMigration9to10(),
                CODatabase.COMigration10to11(),
                CODatabase.COMigration11to12(),
                CODatabase.MIGRATION_12_13,
                CODatabase.COMigration13to14(),
                CODatabase.COMigration14to15(),
                CODatabase.COMigration15to16(),
                CODatabase.COMigration16to17(),
                CODatabase.COMigration17to18(),
                CODatabase.COMigration18to19(),
                CODatabase.COMigration19to20(),
                CODatabase.COMigration20to21()
            )
            .build()
            .also {
                // Reading writableDatabase opens the file at once, so the migrations run while it
                // is built, then write-ahead logging is enabled.
                it.openHelper.writableDatabase.enableWriteAheadLogging()
            }
    }
}
