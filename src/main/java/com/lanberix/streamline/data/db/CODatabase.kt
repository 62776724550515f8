/*
 * Declares the Room database that hands out six DAOs, together with a chain of schema migrations
 * with one step for each version pair from 1 up to 21. Early steps are companion objects that run
 * their SQL inline. Later steps are small Migration subclasses that get a helper from Koin and
 * pass migrate on to it. When Room opens an older file, it applies these steps in version order,
 * so each step can assume that every earlier step has already run.
 */
package com.lanberix.streamline.data.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanberix.streamline.data.co_report.db.COReportsDao
import com.lanberix.streamline.data.download.DownloadsDao
import com.lanberix.streamline.data.global_scripts.db.GlobalScriptsDao
import com.lanberix.streamline.data.job.JobsDao
import com.lanberix.streamline.data.related_attrs.db.RelatedAttrsDao
import com.lanberix.streamline.data.translation.db.TranslationsDao
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Room generates the implementation of this class and of each abstract DAO accessor, and every DAO
 * it returns works on this one database.
 */
abstract class CODatabase : RoomDatabase() {
    abstract fun downloadsDao(): DownloadsDao
    abstract fun coReportsDao(): COReportsDao
    abstract fun globalScriptsDao(): GlobalScriptsDao
    abstract fun relatedAttrsDao(): RelatedAttrsDao
    abstract fun jobsDao(): JobsDao
    abstract fun translationsDao(): TranslationsDao


    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Adds the downloads table, keyed by requestId. statusReason is the only nullable
                // column, so every insert must supply all the other fields.
                database.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`requestId` INTEGER NOT NULL, `url` TEXT NOT NULL, `server` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `destinationAbsolutePath` TEXT NOT NULL, `showNotification` INTEGER NOT NULL, `allowOnMobileNetwork` INTEGER NOT NULL, `status` INTEGER NOT NULL, `statusReason` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`requestId`))")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // AUTOINCREMENT means that SQLite never reuses an id from a deleted row.
                database.execSQL("CREATE TABLE IF NOT EXISTS `co_report` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hash` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `alias` TEXT NOT NULL, `date` INTEGER NOT NULL, `data` TEXT NOT NULL)")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // rules is nullable, so a row can store a server and hash with no rules.
                database.execSQL("CREATE TABLE `global_scripts` (`server` TEXT PRIMARY KEY NOT NULL, `hash` TEXT NOT NULL, `rules` TEXT)")
                // SQLite needs a default to add a NOT NULL column, and every existing download row
                // gets attempts = 0.
                database.execSQL("ALTER TABLE `downloads` ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The five-column primary key makes one row per combination of server, model,
                // record, related item and related model, so inserting the same combination again
                // breaks the key.
                database.execSQL("CREATE TABLE IF NOT EXISTS `related_attrs` (`server` TEXT NOT NULL, `modelId` INTEGER NOT NULL, `recordId` INTEGER NOT NULL, `relatedItemId` INTEGER NOT NULL, `relatedModelId` INTEGER NOT NULL, `isReliable` INTEGER NOT NULL, PRIMARY KEY(`server`, `modelId`, `recordId`, `relatedItemId`, `relatedModelId`))")
            }
        }

        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Overwrites the hash of every stored row at once, with no WHERE clause.
                database.execSQL("UPDATE `global_scripts` SET `hash` = ''")
            }
        }

    }

    /**
     * The helper is a lazy Koin delegate, so it is resolved only when Room first calls migrate. If
     * Koin has no Migration4to5 registered, the failure comes during the upgrade rather than at
     * construction.
     */
    class COMigration4to5 : Migration(4, 5), KoinComponent {
        private val migration4to5 by inject<Migration4to5>()
        override fun migrate(database: SupportSQLiteDatabase) = migration4to5.migrate(database)

    }

    class COMigration6to7 : Migration(6, 7), KoinComponent {
        private val migration6to7 by inject<Migration6to7>()
        override fun migrate(database: SupportSQLiteDatabase) = migration6to7.migrate(database)
    }

    class COMigration7to8 : Migration(7, 8), KoinComponent {
        private val migration by inject<Migration7to8>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }


    /**
     * Runs nothing, so a database at version 8 moves to 9 with its schema unchanged, and Room
     * still finds a path across that step.
     */
    class COMigration8to9 : Migration(8, 9), KoinComponent {
        override fun migrate(database: SupportSQLiteDatabase) {
            // No changes for this version step
        }
    }

    class COMigration9to10 : Migration(9, 10), KoinComponent {
        private val migration by inject<Migration9to10>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration10to11 : Migration(10, 11), KoinComponent {
        private val migration by inject<Migration10to11>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration11to12 : Migration(11, 12), KoinComponent {
        /**
         * The helper type here is Migration8to9, and it runs for the 11 to 12 step.
         */
        private val migration by inject<Migration8to9>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration13to14 : Migration(13, 14), KoinComponent {
        /**
         * This step from 13 to 14 delegates to the helper of type Migration12to13. MIGRATION_12_13
         * in the companion covers the earlier 12 to 13 step.
         */
        private val migration by inject<Migration12to13>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration14to15 : Migration(14, 15), KoinComponent {
        /**
         * This step from 14 to 15 delegates to the helper of type Migration13to14.
         */
        private val migration by inject<Migration13to14>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration15to16 : Migration(15, 16),
        KoinComponent {
        /**
         * From this step on, each class injects the helper whose name matches its own version pair
         * and forwards migrate to it unchanged.
         */
        private val migration by inject<Migration15to16>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration16to17 : Migration(16, 17),
        KoinComponent {
        private val migration by inject<Migration16to17>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration17to18 : Migration(17, 18),
        KoinComponent {
        private val migration by inject<Migration17to18>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration18to19 : Migration(18, 19),
        KoinComponent {
        private val migration by inject<Migration18to19>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration19to20 : Migration(19, 20),
        KoinComponent {
        private val migration by inject<Migration19to20>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }

    class COMigration20to21 : Migration(20, 21),
        KoinComponent {
        /**
         * This is the highest step defined here, and it takes a database from version 20 to 21.
         */
        private val migration by inject<Migration20to21>()
        override fun migrate(database: SupportSQLiteDatabase) = migration.migrate(database)
    }
}
