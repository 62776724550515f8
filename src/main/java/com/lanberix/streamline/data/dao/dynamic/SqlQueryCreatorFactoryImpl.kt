/*
 * Chooses the SQL builder for a record search. The subquery-based builder is used only when no
 * condition is of a deprecated kind and at most one is a WhereCondition; otherwise the
 * conjunction-based builder is returned, and both get the same repository.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.Equality
import com.lanberix.streamline.domain.entity.Nullable
import com.lanberix.streamline.domain.entity.Order
import com.lanberix.streamline.domain.entity.Presence
import com.lanberix.streamline.domain.entity.Range
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.entity.WhereCondition
import com.lanberix.streamline.domain.repository.ModelResourcesRepository

class SqlQueryCreatorFactoryImpl(
    private val modelResourcesRepository: ModelResourcesRepository,
): SqlQueryCreatorFactory {

    override fun create(modelId: Int, server: String, conditions: List<ValueCondition>): RecordsByConditionsSqlQueryCreator =
        if (!conditions.any { it.isDeprecated() } && conditions.filterIsInstance<WhereCondition>().size <= 1) {
            SubqueriesSqlQueryCreator(modelResourcesRepository)
        } else {
            ConjunctionSqlQueryCreator(modelResourcesRepository)
        }

    /**
     * Suppression silences warnings from naming the deprecated condition classes listed below.
     */
    @Suppress("DEPRECATION")
    private fun ValueCondition.isDeprecated() =
        this is Range || this is Nullable || this is Equality || this is Presence || this is RecordsRange || this is Order
}
