package com.lanberix.streamline.data.dao

import android.database.Cursor
import androidx.collection.SimpleArrayMap
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import java.util.Collections

/**
 * Base class for DAOs that use raw SQL queries for data access.
 *
 * This class uses [androidx.sqlite.db.SupportSQLiteDatabase] directly. Subclasses must implement
 * [cursorToEntity] and [structure].
 *
 * @param T The type of the entity.
 * @property databaseProvider Provides access to the database.
 * @property logger Logger for debugging or tracing.
 */
abstract class RawSqlDao<T>(
    protected val databaseProvider: DatabaseProvider,
    protected val logger: Logger,
) {

    companion object {

        /**
         * Upper bound on ids bound into one IN clause. Every chunk is padded to exactly this size
         * so a single query string serves all chunks, and it stays well below SQLite's limit on
         * bound parameters per statement.
         */
        const val IN_CHUNK_SIZE = 100

        /**
         * Generates a placeholder string for SQL IN clause, e.g., "?,?,?"
         *
         * @param count The number of placeholders to generate.
         * @return A comma-separated string of '?' placeholders.
         */
        fun placeholders(count: Int): String =
            if (count <= 0) "" else "?" + ",?".repeat(count - 1)

        /**
         * Chunks a [List] of [Int] into smaller [List] of [Int]
         *
         * Ideal list size is [IN_CHUNK_SIZE]. If chunked list is smaller, last item will be used as filler/pad.
         */
        fun inChunks(ids: List<Int>): List<List<Int>> = ids.chunked(IN_CHUNK_SIZE).map { padded(it) }

        /**
         * Pads a non-empty list with its last item until its size is a multiple of [IN_CHUNK_SIZE].
         */
        fun padded(ids: List<Int>): List<Int> =
            if (ids.isEmpty()) ids
            else ids + List((IN_CHUNK_SIZE - ids.size % IN_CHUNK_SIZE) % IN_CHUNK_SIZE) { ids.last() }
    }

    /**
     * Defines the data structure including table names and column definitions.
     */
    abstract val structure: Structure<T>

    /**
     * Converts a Cursor row into the entity type [T].
     *
     * @param cursor Cursor pointing at a row.
     * @return The entity instance.
     */
    abstract fun cursorToEntity(cursor: Cursor): T

    /**
     * Creates the SQL table if it does not exist.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     */
    fun createTableIfNotExists(model: Int, server: String) {
        createTablesIfNotExists(listOf(model), server)
    }

    /**
     * Creates SQL table of multiple models if it does not exist.
     *
     * @param models The data models ID.
     * @param server The server identifier.
     */
    fun createTablesIfNotExists(models: List<Int>, server: String) {
        val columns = structure.columns
        val columnsStr = columns.joinToString(",") { column -> "'${column.name}' ${column.type}" }
        val primaryKeyCols = columns.filter { it.primaryKey }.joinToString(",") { "${it.name}" }

        val indexedColumns = columns.filter { it.index }
        val indexColumnsStr: String = indexedColumns.joinToString(",") { it.name }

        val db = getDatabase()
        // Without a database, nothing is created and no error is raised.
        if (db != null) {
            for (model in models) {
                val tableName = structure.getTableName(model, server)

                // Column names are single-quoted here, but primary key columns are not. All
                // primary key columns form one composite key.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS $tableName ($columnsStr, PRIMARY KEY ($primaryKeyCols));"
                )

                // All indexed columns share one composite index, which is created only when at
                // least one column is indexed.
                if (indexColumnsStr.isBlank()) continue

                val indexName = structure.getIndexName(model, server)

                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS $indexName ON $tableName ($indexColumnsStr);"
                )
            }
        }
    }

    /**
     * Returns the SQL query string to select all rows from the table.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     * @return SQL SELECT query string.
     */
    fun queryForAllSqlRequestString(model: Int, server: String): String {
        val tableName = structure.getTableName(model, server)

        return "SELECT * FROM $tableName"
    }

    /**
     * Queries all records from the table.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     * @return List of entities.
     */
    fun queryForAll(model: Int, server: String): List<T> {
        val tableName = structure.getTableName(model, server)

        return queryForAllByQuery("SELECT * from $tableName")
    }

    /**
     * Iterates over all records from the table.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     * @return Parsed Iterator for entities
     */
    fun queryForAllIterator(model: Int, server: String): Iterator<T> {
        val tableName = structure.getTableName(model, server)

        val cursor = rawQuery("SELECT * from $tableName")

        return cursor?.let {
            // The open cursor is handed to the iterator and is not closed here. When the database
            // is unavailable, an empty iterator is returned.
            CursorIterator(it, ::cursorToEntity)
        } ?: Collections.emptyIterator()
    }

    /**
     * Queries all records from the table.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     * @param offset The offset at which the rows starts to be returned.
     * @param limit The maximum number of rows to be returned.
     * @return List of entities.
     */
    fun queryForAll(model: Int, server: String, offset: Int, limit: Int): List<T> {
        val tableName = structure.getTableName(model, server)

        // The argument order must follow the placeholders: limit first, then offset.
        return queryForAllByQuery("SELECT * from $tableName LIMIT ? OFFSET ?", listOf(limit, offset))
    }

    /**
     * Executes a raw SQL query and converts the result rows to entities.
     *
     * @param query SQL query string.
     * @param args Query arguments.
     * @return Query result entities.
     */
    protected fun queryForAllByQuery(query: String, args: List<Any> = emptyList()): List<T> {
        // The use block closes the cursor even on the early return. An unavailable database yields
        // an empty list.
        rawQuery(query, args)?.use { cursor ->
            val entities = ArrayList<T>(cursor.count)
            while (cursor.moveToNext()) {
                entities.add(cursorToEntity(cursor))
            }
            return entities
        }
        return emptyList<T>()
    }

    /**
     * Executes a raw SQL query and converts the result rows to record IDs.
     *
     * @param query SQL query string.
     * @param args Query arguments.
     * @return Query result records IDs.
     */
    protected fun queryForRecordIdsByQuery(query: String, args: List<Any> = emptyList()): List<Int> {
        rawQuery(query, args)?.use { cursor ->
            val ids = ArrayList<Int>(cursor.count)
            while (cursor.moveToNext()) {
                ids.add(structure.cursorToRecordId(cursor))
            }
            return ids
        }
        return ArrayList<Int>()
    }

    /**
     * Queries records by a specific `recordId` foreign key.
     *
     * @param recordId The foreign key record ID.
     * @param model The data model ID.
     * @param server The server identifier.
     * @return List of matching entities.
     */
    fun queryForAll(recordId: Int, model: Int, server: String): List<T> {
        val tableName = structure.getTableName(model, server)
        val query = "SELECT * FROM $tableName WHERE record_id = ?"
        return queryForAllByQuery(query, listOf<Any>(recordId))
    }

    /**
     * Queries records by a specific `recordId`s foreign key.
     *
     * @param recordIds The foreign key records IDs.
     * @param model The data model ID.
     * @param server The server identifier.
     * @return List of matching entities.
     */
    fun queryForAllInRange(recordIds: List<Int>, model: Int, server: String): List<T> {
        if (recordIds.isEmpty()) return emptyList<T>()

        val tableName = structure.getTableName(model, server)
        val placeholders = placeholders(IN_CHUNK_SIZE)
        val query = "SELECT * FROM $tableName WHERE record_id IN ($placeholders)"

        // Every chunk has IN_CHUNK_SIZE ids to match the placeholder count. An id repeated in the
        // input across two chunks returns its rows twice.
        val chunked: List<List<Int>> = inChunks(recordIds)
        val entities = ArrayList<T>()
        for (chunk in chunked) {
            queryForAllByQuery(query, chunk).let { entities.addAll(it) }
        }

        return entities
    }

    /**
     * Queries the first record matching the given `recordId` foreign key.
     *
     * @param recordId The foreign key record ID.
     * @param model The data model ID.
     * @param server The server identifier.
     * @return The first matching entity or null.
     */
    fun queryForFirst(recordId: Int, model: Int, server: String): T? {
        val tableName = structure.getTableName(model, server)
        val query = "SELECT * FROM $tableName WHERE record_id = ? LIMIT 1"

        rawQuery(query, listOf<Any>(recordId))?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursorToEntity(cursor)
            }
        }
        return null
    }

    /**
     * Queries the record at the given offset, ordered by record ID.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     * @param offset The offset at which the first row is returned.
     * @param ascending Order queried records ascending or descending
     * @return The first matching entity or null.
     */
    fun queryForFirst(model: Int, server: String, offset: Long, ascending: Boolean): T? {
        val tableName = structure.getTableName(model, server)
        // The sort direction cannot be a bound parameter, so it is inlined. Only these two fixed
        // words can reach the SQL.
        val order = if (ascending) "ASC" else "DESC"
        val query = "SELECT * FROM $tableName ORDER BY record_id $order LIMIT 1 OFFSET ?"

        rawQuery(query, listOf<Any>(offset))?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursorToEntity(cursor)
            }
        }
        return null
    }

    /**
     * Checks whether a record exists in the table.
     *
     * @param recordId The foreign key record ID.
     * @param model The data model ID.
     * @param server The server identifier.
     * @return True if inserted, false otherwise.
     */
    fun isInserted(recordId: Int, model: Int, server: String): Boolean {
        val tableName = structure.getTableName(model, server)
        val query = "SELECT record_id FROM $tableName WHERE record_id = ? LIMIT 1"

        // LIMIT 1 means the count is 0 or 1.
        rawQuery(query, listOf<Any>(recordId))?.use { cursor -> return cursor.count > 0 }
        return false
    }

    /**
     * Inserts or replaces a record.
     *
     * @param recordId The primary key / foreign key record ID.
     * @param model The data model ID.
     * @param server The server identifier.
     * @param entity The entity to insert or replace.
     */
    fun insertOrReplace(recordId: Int, model: Int, server: String, entity: T) {
        val statement = insertOrReplaceStatement(model, server)
        // makeValues must yield one value per column, in structure.columns order, to line up with
        // the statement's column list and placeholders.
        execRaw(statement, structure.makeValues(recordId, entity))
    }

    /**
     * Batch inserts or replaces multiple entities.
     *
     * @param recordId The foreign key record ID.
     * @param model The data model ID.
     * @param server The server identifier.
     * @param entities List of entities to insert or replace.
     */
    fun insertAll(recordId: Int, model: Int, server: String, entities: List<T>) {
        if (entities.isEmpty()) return
        // The statement is built once. Each entity then runs as its own execSQL, with no
        // transaction opened here.
        val statement = insertOrReplaceStatement(model, server)
        for (entity in entities) {
            execRaw(statement, structure.makeValues(recordId, entity))
        }
    }

    /**
     * Returns the SQL INSERT OR REPLACE statement for the table.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     * @return SQL statement string.
     */
    internal fun insertOrReplaceStatement(model: Int, server: String): String {
        val tableName: String = structure.getTableName(model, server)
        val structureColumns = structure.columns
        // Table names are interpolated because identifiers cannot be bound. Only values go through
        // placeholders.
        val columns = structureColumns.joinToString(",") { "`${it.name}`" }
        val placeholders = placeholders(structureColumns.size)
        return "INSERT OR REPLACE INTO $tableName ($columns) VALUES ($placeholders)"
    }

    /**
     * Deletes a record by `recordId`.
     *
     * @param recordId The foreign key and primary key record ID.
     * @param model The data model ID.
     * @param server The server identifier.
     */
    fun delete(recordId: Int, model: Int, server: String) {
        val tableName = structure.getTableName(model, server)
        val query = "DELETE FROM $tableName WHERE record_id = ?"
        return execRaw(query, listOf<Any>(recordId))
    }

    /**
     * Deletes multiple records by their IDs.
     *
     * @param recordsIds List of record IDs to delete.
     * @param model The data model ID.
     * @param server The server identifier.
     */
    fun deleteAll(recordsIds: List<Int>, model: Int, server: String) {
        if (recordsIds.isEmpty()) return
        val tableName = structure.getTableName(model, server)
        val placeholders = placeholders(IN_CHUNK_SIZE)
        val statement = "DELETE FROM $tableName WHERE record_id IN ($placeholders)"
        // Padding only repeats an id already being deleted in the chunk, so it is harmless here.
        inChunks(recordsIds).forEach { chunk ->
            execRaw(statement, chunk)
        }
    }

    /**
     * Returns the writable [SupportSQLiteDatabase].
     *
     * @return Database instance or null if not initialized.
     */
    fun getDatabase(): SupportSQLiteDatabase? = databaseProvider.getDatabase()?.openHelper?.writableDatabase

    /**
     * Executes a raw SQL query with optional arguments.
     *
     * @param sql SQL query string.
     * @param args Query arguments.
     * @return Cursor with query results, or null if DB is not initialized.
     */
    protected fun rawQuery(sql: String, args: List<Any> = emptyList()): Cursor? {
        return when {
            // Without arguments the plain overload is used. A null return means the database is
            // unavailable, and callers treat it as no rows.
            args.isEmpty() -> getDatabase()?.query(sql)
            else -> getDatabase()?.query(sql, args.toTypedArray())
        }

    }


    /**
     * Executes a raw SQL statement with optional arguments.
     *
     * @param sql SQL statement string.
     * @param args Statement arguments.
     */
    protected fun execRaw(sql: String, args: List<Any?> = emptyList()) {
        when {
            // When the database is unavailable, the statement is silently skipped.
            args.isEmpty() -> getDatabase()?.execSQL(sql)
            else -> getDatabase()?.execSQL(sql, args.toTypedArray())
        }
    }

    /**
     * Clears all data from the table for a given model.
     *
     * @param model The data model ID.
     * @param server The server identifier.
     */
    fun clearTableFor(model: Int, server: String) {
        logger.toTrace("Clear table for $model $server")
        val tableName = structure.getTableName(model, server)
        // Rows are removed, but the table and its index are kept.
        execRaw("DELETE FROM $tableName")
    }

    /**
     * Returns the total number of records of the model type.
     *
     * @param model The data model type.
     * @param server The server identifier.
     * @return Total number of records
     */
    fun count(model: Int, server: String): Int {
        val tableName = structure.getTableName(model, server)
        val query = "SELECT COUNT(*) FROM $tableName"

        rawQuery(query)?.use {
            // COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
            it.moveToFirst()
            return it.getInt(0)
        }

        return 0
    }

    /**
     * Returns the total number of records with the given sql query.
     *
     * @param sql The sql query used to count the number of records
     * @param args The parametes if any for the query
     * @return Total number of records
     */
    fun count(sql: String, args: List<Any> = emptyList()): Int {
        rawQuery(sql, args)?.use {
            // This returns the number of result rows, not a value read from them. A "SELECT
            // COUNT(*)" query passed here therefore returns 1.
            return it.count
        }

        return 0
    }

    /**
     * Queries entities for the given record IDs, grouped by record ID.
     * Every requested ID gets an entry, which stays empty when no rows match.
     */
    fun queryForAllGroupedByRecords(
        recordsIds: List<Int>,
        model: Int,
        server: String
    ): SimpleArrayMap<Int, MutableList<T>> {
        val groupedMap = SimpleArrayMap<Int, MutableList<T>>()

        val columnSize = structure.columns.size

        // Pre-filling gives each requested id an entry even when no row matches. A repeated id
        // keeps a single entry.
        recordsIds.forEach { recordsId ->
            val list = ArrayList<T>(columnSize)
            groupedMap.put(recordsId, list)
        }

        // An empty input returns the empty map without touching the database.
        if (recordsIds.isEmpty()) return groupedMap

        val tableName = structure.getTableName(model, server)

        val placeholders: String = placeholders(IN_CHUNK_SIZE)
        val query = "SELECT * FROM $tableName WHERE record_id IN ($placeholders)"

        val chunked: List<List<Int>> = inChunks(recordsIds)
        for (chunk in chunked) {
            rawQuery(query, chunk)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val recordId = structure.cursorToRecordId(cursor)

                    // Rows whose id is not a key are skipped. An id appearing in two chunks
                    // appends its rows twice.
                    groupedMap[recordId]?.add(cursorToEntity(cursor))
                }
            }
        }

        return groupedMap
    }
}
