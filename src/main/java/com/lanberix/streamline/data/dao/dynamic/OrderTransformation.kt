/*
 * Orders the ids from an inner query, either by record_id alone or by one field's value and then
 * record_id. The orderByField property must be set before apply is called; null leaves plain
 * ordering by record_id.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.OrderByField

internal class OrderTransformation(
    private val table: String
) : SqlQueryTransformation {

    public var orderByField: OrderByField? = null
    private var query = ""

    override fun apply(sql: String): String {
        createOrderedQuery(sql)
        return query
    }

    private fun createOrderedQuery(idsSqlQuery: String) {
        val row = orderByField
        // Without a sort field the ids are ordered by record_id only
        query = if (row == null) {
            "$idsSqlQuery ORDER BY "
        } else {
            "SELECT record_id FROM $table " +
                    "WHERE record_id IN ($idsSqlQuery) " +
                    "AND alias IS '${row.fieldName.replace("'", "''")}' " +
                    "ORDER BY ${getConvertedValueColumn(row.fieldType)} " +
                    "COLLATE NOCASE${if (row.asc) "" else " DESC"}, "
        }
        // Both branches end with record_id, as the sole sort key or as the tie-breaker after
        // value.
        query = query + "record_id"
    }

    private fun getConvertedValueColumn(fieldType: FieldType): String {
        return if (isNumeric(fieldType)) {
            "CAST(value AS NUMERIC)"
        } else {
            "value"
        }
    }

    private fun isNumeric(fieldType: FieldType): Boolean {
        return when (fieldType) {
            FieldType.INTEGER,
            FieldType.FLOAT,
            FieldType.REFERENCE,
            FieldType.PRIMARY_KEY -> true

            else -> false
        }
    }
}
