/*
 * Reduces the record ids from a given query to the lowest record_id for each distinct value of the
 * grouped field.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.GroupBy

internal class GroupTransformation(
    private val table: String,
    private val groupBy: GroupBy,
) : SqlQueryTransformation {

    private var query = ""

    override fun apply(sql: String): String {
        createGroupedQuery(sql)
        return query
    }

    private fun createGroupedQuery(idsSqlQuery: String) {
        // Single quotes in the field name are doubled so it stays one SQL literal.
        query =
            "SELECT MIN(record_id) FROM $table WHERE record_id IN ($idsSqlQuery) " +
                    "AND alias IS '${groupBy.fieldName.replace("'", "''")}' " +
                    "GROUP BY value"
    }
}
