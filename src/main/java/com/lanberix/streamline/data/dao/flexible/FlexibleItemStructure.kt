/*
 * Describes the item table's three columns and turns an entity into row values in the same column
 * order that the entity's cursor constructor reads back by position.
 */
package com.lanberix.streamline.data.dao.flexible

import com.lanberix.streamline.data.dao.Column
import com.lanberix.streamline.data.dao.Structure

object FlexibleItemStructure : Structure<FlexibleItemEntity>() {
    const val COLUMN_ID = "id"
    const val COLUMN_COUNT = "count"

    override val entityClass: Class<FlexibleItemEntity> = FlexibleItemEntity::class.java

    override val columns: List<Column> get() {
        val idColumn = Column(COLUMN_ID, "INTEGER", true)
        val recordIdColumn = Column("record_id", "INTEGER", true, true)
        val countColumn = Column(COLUMN_COUNT, "INTEGER")

        return listOf(idColumn, recordIdColumn, countColumn)
    }

    /**
     * The record id is taken from the caller's argument rather than from entity.recordId, so the
     * value written to record_id is whatever the caller passes.
     */
    override fun makeValues(recordId: Int, entity: FlexibleItemEntity): List<Any?> {
        return listOf(entity.id, recordId, entity.count)
    }
}
