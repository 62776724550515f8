/*
 * Declares the dynamic parameter DAO contract: queries that filter records by a list of
 * ValueCondition and return matching record ids, their count, a single id at an offset, or the SQL
 * text itself.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.data.dao.RawSqlDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.ValueCondition

internal abstract class DynamicParametersDao(
    databaseProvider: DatabaseProvider,
    logger: Logger
) : RawSqlDao<DynamicParameterEntity>(databaseProvider, logger) {

    abstract fun queryForAllByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): List<Int>

    abstract fun countByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): Int

    /**
     * The Int? result leaves room for the case where no record is found at the given offset.
     */
    abstract fun queryForFirst(
        model: Int,
        server: String,
        conditions: List<ValueCondition>,
        offset: Long
    ): Int?

    abstract fun createSqlQueryByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): String
}
