/*
 * Holds one related-item row and can read it from a cursor by positions 0 to 3, which matches the
 * order of RelatedItemsStructure.columns.
 */
package com.lanberix.streamline.data.dao.related

import android.database.Cursor

import com.google.gson.reflect.TypeToken
import com.lanberix.streamline.data.dao.TypeConverter
import com.lanberix.streamline.domain.entity.serialized.ViewHeader

data class RelatedItemEntity(
    val id: Long,
    val recordId: Int,
    val count: Int,
    val viewHeader: ViewHeader?
) {

    constructor(cursor: Cursor) : this(
        id = cursor.getLong(0),
        recordId = cursor.getInt(1),
        count = cursor.getInt(2),
        viewHeader = RelatedItemsStructure.getStringOrNull(cursor, 3)?.let {
            // A null from getStringOrNull leaves viewHeader null; any other text is parsed as JSON
            // with the shared Gson instance.
            TypeConverter.gson.fromJson<ViewHeader?>(it, object : TypeToken<ViewHeader?>() {}.type)
        }
    )
}
