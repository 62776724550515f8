/*
 * Defines the contract for turning conditions into a record-id SQL query, with a blocking wrapper
 * for non-suspending callers such as the DAO.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.ValueCondition

import kotlinx.coroutines.runBlocking

interface RecordsByConditionsSqlQueryCreator {

    suspend fun createSql(modelId: Int, server: String, conditions: List<ValueCondition>): String

    @Deprecated("from .java usage", ReplaceWith("suspend fun createSql()"))
    fun createSqlBlocking(
        modelId: Int,
        server: String,
        conditions: List<ValueCondition>
    ): String {
        // runBlocking holds the calling thread until createSql finishes and rethrows any failure
        // from it.
        return runBlocking {
            createSql(
                modelId = modelId,
                server = server,
                conditions = conditions
            )
        }
    }
}
