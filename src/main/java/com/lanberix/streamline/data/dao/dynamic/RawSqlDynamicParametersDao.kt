/*
 * Builds the SQL that selects record ids for a model and server from a list of conditions, then
 * runs it to get ids, a count or the first id. A creator from the factory makes the base query,
 * and group, having, order and limit transformations are stacked on it in that fixed order.
 */
package com.lanberix.streamline.data.dao.dynamic

import android.database.Cursor

import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.Equality
import com.lanberix.streamline.domain.entity.GroupBy
import com.lanberix.streamline.domain.entity.Having
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.Nullable
import com.lanberix.streamline.domain.entity.Order
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.Presence
import com.lanberix.streamline.domain.entity.Range
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.ValueCondition

internal class RawSqlDynamicParametersDao(
    private val sqlQueryCreatorFactory: SqlQueryCreatorFactory,
    dbProvider: DatabaseProvider,
    logger: Logger,
) : DynamicParametersDao(dbProvider, logger) {

    override val structure get() = DynamicParametersStructure

    override fun cursorToEntity(cursor: Cursor) = DynamicParameterEntity(cursor)

    override fun queryForAllByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): List<Int> {
        val query = createSqlQueryByConditions(model, server, conditions)
        return queryForRecordIdsByQuery(query)
    }

    override fun countByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): Int {
        val query = createSqlQueryByConditions(model, server, conditions)
        return count(query)
    }

    override fun createSqlQueryByConditions(
        model: Int,
        server: String,
        conditions: List<ValueCondition>
    ): String {
        val table = structure.getTableName(model, server)
        // The suspend creator runs blocking on the calling thread; findLast means only the last
        // condition of each kind is used and earlier duplicates are ignored.
        return sqlQueryCreatorFactory.create(model, server, conditions)
            .createSqlBlocking(model, server, conditions)
            .let { SqlQueryTransformer(it) }
            .apply { conditions.findLast { it is GroupBy }?.let { apply(GroupTransformation(table, it as GroupBy)) } }
            .apply { conditions.findLast { it is Having }?.let { apply(HavingTransformation(it as Having)) } }
            .apply {
                // Ordering is skipped when any condition is a GroupBy or one of the deprecated
                // kinds; an empty condition list still gets ordering.
                if (needOrderById(conditions)) {
                    OrderTransformation(table).apply {
                        orderByField = conditions.findLast { it is OrderByField } as OrderByField?
                    }.let { apply(it) }
                }
            }
            .apply { conditions.findLast { it is Limit }?.let { apply(LimitTransformation(it as Limit)) } }
            .sql
    }

    override fun queryForFirst(
        model: Int,
        server: String,
        conditions: List<ValueCondition>,
        offset: Long
    ): Int? {
        val newConditions = conditions.toMutableList()
        newConditions.removeAll { it is Limit }
        // Any caller limit is replaced by a new Limit built with the given offset; Long.toInt
        // keeps only the low 32 bits, so offsets beyond Int range wrap.
        newConditions.add(Limit(0, 1, offset.toInt()))
        return queryForAllByConditions(model, server, newConditions).let {
            // An empty result gives null rather than the exception first() would throw.
            if (it.isEmpty()) null else it.first()
        }
    }

    private fun needOrderById(conditions: List<ValueCondition>): Boolean {
        return conditions.all { !it.conflictWithOrderById() }
    }

    private fun ValueCondition.conflictWithOrderById(): Boolean {
        return isDeprecated() || this is GroupBy
    }

    private fun ValueCondition.isDeprecated(): Boolean {
        return this is Range || this is Nullable || this is Equality || this is Presence || this is RecordsRange || this is Order
    }
}
