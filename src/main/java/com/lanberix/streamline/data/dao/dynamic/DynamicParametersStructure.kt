/*
 * Describes the dynamic parameters table for the raw SQL DAO, mapping each DynamicParameterEntity
 * plus its owning record id to a row whose value order must match the column list.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.data.dao.Column
import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.dao.TypeConverter

internal object DynamicParametersStructure : Structure<DynamicParameterEntity>() {

    override val entityClass: Class<DynamicParameterEntity>
        get() = DynamicParameterEntity::class.java

    /**
     * id and record_id are both flagged as primary key; alias and value are flagged for indexing
     * along with them.
     */
    override val columns: List<Column>
        get() = listOf(
            Column(COLUMN_ID, "INTEGER", primaryKey = true, index = true),
            Column("record_id", "INTEGER", primaryKey = true, index = true),
            Column(COLUMN_ALIAS, "TEXT", index = true),
            Column(COLUMN_VALUE, "TEXT", index = true),
            Column(COLUMN_OLD_VALUE, "TEXT"),
            Column(COLUMN_DEFAULT_VALUE, "TEXT"),
            Column(COLUMN_FIELD_TYPE, "INTEGER"),
            Column(COLUMN_DATA, "TEXT")
        )

    /**
     * The record id comes from the argument, not from the entity's own recordId; the field type is
     * stored as its numeric id, and the data list is turned into text by TypeConverter.
     */
    override fun makeValues(recordId: Int, entity: DynamicParameterEntity): List<Any?> {
        return listOf(
            entity.id,
            recordId,
            entity.alias,
            entity.value,
            entity.oldValue,
            entity.defaultValue,
            entity.fieldType.id,
            TypeConverter.toString(entity.data)
        )
    }

    const val COLUMN_ID = "id"
    const val COLUMN_ALIAS = "alias"
    const val COLUMN_VALUE = "value"
    const val COLUMN_OLD_VALUE = "old_value"
    const val COLUMN_DEFAULT_VALUE = "default_value"
    const val COLUMN_FIELD_TYPE = "field_type"
    const val COLUMN_DATA = "data"
}
