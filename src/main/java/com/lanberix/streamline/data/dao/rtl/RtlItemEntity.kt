/*
 * Holds one row of field id, record id and count, read from cursor positions 0 to 2.
 */
package com.lanberix.streamline.data.dao.rtl

import android.database.Cursor

data class RtlItemEntity(
    val fieldId: Int,
    val recordId: Int,
    val count: Int
) {

    constructor(cursor: Cursor) : this(
        fieldId = cursor.getInt(0),
        recordId = cursor.getInt(1),
        count = cursor.getInt(2)
    )
}
