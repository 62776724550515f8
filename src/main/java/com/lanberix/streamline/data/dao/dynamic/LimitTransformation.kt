/*
 * Appends LIMIT to the end of a query, and OFFSET only when the offset is positive; the DAO
 * applies it last so it cuts the final ordered result.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.Limit

internal class LimitTransformation(
    private val limit: Limit,
) : SqlQueryTransformation {

    private var query = ""

    override fun apply(sql: String): String {
        query = sql
        appendLimit()
        return query
    }

    private fun appendLimit() {
        query = "$query LIMIT ${limit.limit}"
        if (limit.offset > 0) {
            query = "$query OFFSET ${limit.offset}"
        }
    }
}
