package com.lanberix.streamline.data.dao

import android.database.Cursor
import java.util.NoSuchElementException

class CursorIterator<T>(
    private val cursor: Cursor,
    private val mapper: Cursor.() -> T,
) : Iterator<T>, AutoCloseable {

    /**
     * Advances to the first row at construction, so an empty cursor reports no next item at once.
     */
    private var hasNextValue = cursor.moveToNext()

    override fun hasNext(): Boolean = hasNextValue

    override fun next(): T {
        if (!hasNextValue) throw NoSuchElementException()
        val item = mapper(cursor)
        hasNextValue = cursor.moveToNext()
        // The cursor is closed as soon as the last row has been read
        if (!hasNextValue) cursor.close()
        return item
    }

    /**
     * Needed when iteration stops before the last row.
     */
    override fun close() {
        cursor.close()
    }
}
