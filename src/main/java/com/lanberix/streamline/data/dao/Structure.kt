/*
 * Serves as the base for per-entity table descriptions. Subclasses supply the column list, the
 * entity class and the values for one row. This class derives table and index names per server and
 * model, and reads typed or nullable values from a cursor.
 */
package com.lanberix.streamline.data.dao

import android.database.Cursor

abstract class Structure<T> {

    abstract val columns: List<Column>

    abstract val entityClass: Class<T>

    fun getTableName(model: Int, server: String): String {
        // For entity class Job, server "main" and model 3, this yields [jobs..main..3].
        return "[${entityClass.simpleName.toLowerCase()}s..$server..$model]"
    }

    fun getIndexName(model: Int, server: String): String {
        return "`index_${entityClass.simpleName.toLowerCase()}_${server}_$model`"
    }

    /**
     * If the query selected a single column, that column is taken as the id; otherwise record_id
     * is looked up by name.
     */
    fun cursorToRecordId(cursor: Cursor): Int =
        if (cursor.columnCount == 1) {
            cursor.getInt(0)
        } else {
            cursor.getInt(cursor.getColumnIndex(COLUMN_RECORD_ID))
        }

    abstract fun makeValues(recordId: Int, entity: T): List<Any?>

    /**
     * Returns null for SQL NULL instead of a numeric default.
     */
    fun getIntOrNull(cursor: Cursor, columnIndex: Int): Int? = if (cursor.isNull(columnIndex)) null else cursor.getInt(columnIndex)

    fun getLongOrNull(cursor: Cursor, columnIndex: Int): Long? = if (cursor.isNull(columnIndex)) null else cursor.getLong(columnIndex)

    fun getStringOrNull(cursor: Cursor, columnIndex: Int): String? = if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)

    /**
     * Any positive stored integer reads as true; zero or a negative value reads as false.
     */
    fun getBool(cursor: Cursor, columnIndex: Int) = cursor.getInt(columnIndex) > 0

    companion object {
        const val COLUMN_RECORD_ID = "record_id"
        const val COLUMN_TYPE_INTEGER = "INTEGER"
        const val COLUMN_TYPE_TEXT = "TEXT"
        const val COLUMN_TYPE_REAL = "REAL"
    }

}
