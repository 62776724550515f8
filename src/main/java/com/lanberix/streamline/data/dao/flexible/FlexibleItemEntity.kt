/*
 * Holds one item row and builds it from a cursor by position: column 0 is id, 1 is record id, 2 is
 * count.
 */
package com.lanberix.streamline.data.dao.flexible

import android.database.Cursor

data class FlexibleItemEntity(
    val id: Int,
    val recordId: Int,
    val count: Int,
) {
    constructor(cursor: Cursor) : this(
        cursor.getInt(0),
        cursor.getInt(1),
        cursor.getInt(2),
    )
}
