/*
 * Describes the related-items table for the generic raw SQL layer: its entity class, its four
 * columns and how an entity becomes a row of values.
 */
package com.lanberix.streamline.data.dao.related

import com.lanberix.streamline.data.dao.Column
import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.dao.TypeConverter

object RelatedItemsStructure : Structure<RelatedItemEntity>() {

    const val COLUMN_ID = "id"
    const val COLUMN_COUNT = "count"
    const val COLUMN_VIEW_HEADER = "view_header"

    override val entityClass get() = RelatedItemEntity::class.java

    /**
     * Both id and record_id are flagged primaryKey. Values from makeValues must follow this column
     * order.
     */
    override val columns: List<Column> get() = listOf(
        Column(name = COLUMN_ID, type = "INTEGER", primaryKey = true),
        Column(name = "record_id", type = "INTEGER", primaryKey = true, index = true),
        Column(name = COLUMN_COUNT, type = "INTEGER"),
        Column(name = COLUMN_VIEW_HEADER, type = "TEXT")
    )

    /**
     * The recordId argument is stored, not entity.recordId, and viewHeader is written as text via
     * TypeConverter.toString.
     */
    override fun makeValues(recordId: Int, entity: RelatedItemEntity): List<Any?> {
        return listOf(
            entity.id,
            recordId,
            entity.count,
            TypeConverter.toString(entity.viewHeader)
        )
    }

}
