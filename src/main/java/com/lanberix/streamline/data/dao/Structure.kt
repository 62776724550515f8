package com.lanberix.streamline.data.dao

import android.database.Cursor

abstract class Structure<T> {

    abstract val columns: List<Column>

    abstract val entityClass: Class<T>

    fun getTableName(model: Int, server: String): String {
        // For simpleName "Job", server "main" and model 3 this gives "[jobs..main..3]"; the square
        // brackets let the dots stay inside one identifier.
        return "[${entityClass.simpleName.toLowerCase()}s..$server..$model]"
    }

    fun getIndexName(model: Int, server: String): String {
        return "`index_${entityClass.simpleName.toLowerCase()}_${server}_$model`"
    }

    fun cursorToRecordId(cursor: Cursor): Int =
        if (cursor.columnCount == 1) {
            cursor.getInt(0)
        } else {
            cursor.getInt(cursor.getColumnIndex(COLUMN_RECORD_ID))
        }

    abstract fun makeValues(recordId: Int, entity: T): List<Any>

    fun Cursor.getIntOrNull(columnIndex: Int): Int? = if (isNull(columnIndex)) null else getInt(columnIndex)

    fun Cursor.getLongOrNull(columnIndex: Int): Long? = if (isNull(columnIndex)) null else getLong(columnIndex)

    fun Cursor.getStringOrNull(columnIndex: Int): String? = if (isNull(columnIndex)) null else getString(columnIndex)

    /**
     * Only positive values are true; zero and negatives are false.
     */
    fun Cursor.getBool(columnIndex: Int) = getInt(columnIndex) > 0

    companion object {
        const val COLUMN_RECORD_ID = "record_id"
        const val COLUMN_TYPE_INTEGER = "INTEGER"
        const val COLUMN_TYPE_TEXT = "TEXT"
        const val COLUMN_TYPE_REAL = "REAL"
    }

}
