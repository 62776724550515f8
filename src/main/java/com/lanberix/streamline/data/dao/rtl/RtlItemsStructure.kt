/*
 * Describes the RTL items table: its entity class, three integer columns with field_id and
 * record_id both flagged primaryKey, and the row values.
 */
package com.lanberix.streamline.data.dao.rtl

import com.lanberix.streamline.data.dao.Column
import com.lanberix.streamline.data.dao.Structure

object RtlItemsStructure : Structure<RtlItemEntity>() {
    const val COLUMN_FIELD_ID = "field_id"
    const val COLUMN_COUNT = "count"

    override val entityClass get() = RtlItemEntity::class.java

    override val columns: List<Column> get() = listOf(
        Column(name = COLUMN_FIELD_ID, type = "INTEGER", primaryKey = true),
        Column(name = "record_id", type = "INTEGER", primaryKey = true, index = true),
        Column(name = COLUMN_COUNT, type = "INTEGER"),
    )

    /**
     * Values follow the column order, and recordId comes from the argument rather than the entity.
     */
    override fun makeValues(recordId: Int, entity: RtlItemEntity): List<Any?> {
        return listOf(
            entity.fieldId,
            recordId,
            entity.count
        )
    }
}
