/*
 * Builds an SQLite query that selects record_id values from a per-model table whose rows carry id,
 * alias, value and default_value columns. Each condition is rendered to match single rows, and the
 * conditions are joined with OR. A record counts as matching when GROUP BY record_id plus HAVING
 * COUNT finds as many matching rows as there are counted conditions. createSql fills the state
 * fields and then appends the WHERE, GROUP BY and ORDER BY clauses to the shared query string in
 * that order. appendGroupBy relies on the sorting that appendWhereConditions applies to
 * whereConditions.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.AssertCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.Equality
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.FieldDate
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.Nullable
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.Order
import com.lanberix.streamline.domain.entity.Presence
import com.lanberix.streamline.domain.entity.Range
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.entity.WhereCondition
import com.lanberix.streamline.domain.repository.ModelResourcesRepository

class ConjunctionSqlQueryCreator constructor(
    private val modelResourcesRepository: ModelResourcesRepository
) : RecordsByConditionsSqlQueryCreator {
    /**
     * Every createSql call overwrites these per-call fields; the private helpers read them and are
     * only valid after createSql has set table, modelFields and query.
     */
    private var whereConditions = emptyList<WhereCondition>()
    private var hasTrueAssert = false
    private var order: Order? = null
    private lateinit var modelFields: List<Field>
    private lateinit var query: String
    private var recordsRange: RecordsRange? = null
    private lateinit var table: String

    override suspend fun createSql(modelId: Int, server: String, conditions: List<ValueCondition>): String {
        table = DynamicParametersStructure.getTableName(modelId, server)
        // Only the last Order and the last RecordsRange take effect; for hasTrueAssert, one
        // AssertCondition with value true is enough.
        order = conditions.lastOrNull { it is Order } as? Order
        hasTrueAssert = conditions.firstOrNull { it is AssertCondition && it.value } != null
        recordsRange = conditions.lastOrNull { it is RecordsRange } as? RecordsRange
        // Where conditions that share the range's id are dropped, because the range is applied as
        // an id subquery in initQuery.
        whereConditions = conditions.filterIsInstance(WhereCondition::class.java)
            .filter { recordsRange == null || it.id != recordsRange?.id }

        query = initQuery()
        // This must be loaded before appendWhereConditions, because alias and range conditions
        // look up their Field here and throw if it is missing.
        modelFields = modelResourcesRepository.getFields(modelId, server)
        appendWhereConditions()
        appendGroupBy()
        appendOrderBy()
        return query
    }

    /**
     * With a range holding ids [3, 8], the query reads from a subquery limited to record_id IN
     * (3,8), so the later clauses only see those records.
     */
    private fun initQuery(): String = if (recordsRange == null) {
        "SELECT record_id FROM $table"
    } else {
        "SELECT record_id FROM (" +
                "SELECT * FROM $table " +
                "WHERE (" +
                "record_id IN (${joinedRecordsIds()})" +
                "))"
    }

    private fun joinedRecordsIds(): String = recordsRange!!.recordsIds.joinToString(",") { it.toString() }

    private fun appendWhereConditions() {
        val localOrder = order
        if (localOrder != null) {
            // Conditions on the ordering field are moved to the end
            whereConditions = whereConditions.sortedBy { it.id == localOrder.id }
        }
        // The clause is opened even when only an order exists, because the ordering field's row
        // must still be selected.
        query += if (whereConditions.isEmpty() && order == null) "" else " WHERE "

        for (i in whereConditions.indices) {
            val condition = getCondition(whereConditions[i])
            if (condition.isNotEmpty()) {
                // The OR separator is skipped right after WHERE, and conditions that render as
                // empty text add nothing.
                if (!query.endsWith(" WHERE ")) {
                    query += " OR ";
                }
                query += condition
            }
        }

        // If no condition already targets the ordering field, its row is added so every record has
        // a value to sort on; appendGroupBy adds 1 to the expected count for the same case.
        if (order != null && (whereConditions.isEmpty() || whereConditions.last().id != localOrder!!.id)) {
            if (!query.endsWith(" WHERE ")) {
                query += " OR "
            }
            query += "(id IS ${localOrder!!.id})"
        }
    }

    /**
     * Unknown condition types yield an empty string, which appendWhereConditions skips.
     */
    private fun getCondition(condition: ValueCondition): String {
        return when (condition) {
            is ComplexCondition -> getComplexCondition(condition)
            is AliasCondition -> getAliasCondition(condition)
            is RangeCondition -> getContainsCondition(condition)
            is NullableCondition -> getNullableCondition(condition)
            is AssertCondition -> getAssertCondition(condition)
            is Range -> getRangeCondition(condition)
            is Nullable -> getNullableIdCondition(condition)
            is Equality -> getEqualityCondition(condition)
            is Presence -> getPresenceCondition(condition)
            else -> ""
        }
    }

    /**
     * Parentheses are added only when a right side exists, and sign must be non-null then. AND and
     * OR both render as SQL OR, so rows for either side match, and the HAVING count decides how
     * many are required.
     */
    private fun getComplexCondition(condition: ComplexCondition): String =
        (if (condition.right != null) "(" else "") +
                getCondition(condition.left) +
                condition.right?.let { " ${getConditionSignValue(condition.sign!!)} ${getCondition(it)})" }.orEmpty()

    private fun getConditionSignValue(sign: ConditionSign): String = when (sign) {
        ConditionSign.AND, ConditionSign.OR -> "OR"
        ConditionSign.EQUAL -> "="
    }

    /**
     * For example, alias "price" with a numeric value 5 and operator ">" renders "(alias IS
     * 'price' AND CAST(value AS NUMERIC) > '5')".
     */
    private fun getAliasCondition(condition: AliasCondition): String {
        val field = modelFields.find { it.alias == condition.alias }
            ?: throw IllegalArgumentException("Field ${condition.alias} not found")
        return "(alias IS ${quoted(condition.alias)} AND " +
                "${getConvertedValueColumn(field, condition.value)} ${condition.operator} " +
                "${getConvertedValue(field, condition.value)})"
    }

    /**
     * For an exclusion (contains false) on a non-DATETIME field, the alternative from
     * emptyValueAndDefaultValue is also accepted.
     */
    private fun getContainsCondition(condition: RangeCondition): String {
        val field = modelFields.find { it.alias == condition.alias }
            ?: throw IllegalArgumentException("Field ${condition.alias} not found")
        return "(alias IS ${quoted(condition.alias)} AND " +
                "(${getValueConditionSql(field, condition)}" +
                ReferenceDefaultValueSql.rangeConditionSql(field, condition) +
                (if (condition.contains || field.type == FieldType.DATETIME) "" else " OR ${ReferenceDefaultValueSql.emptyValueAndDefaultValue()}") +
                "))"
    }

    /**
     * A non-empty value-list SQL from ReferenceDefaultValueSql takes precedence; otherwise the
     * values become an IN or NOT IN list.
     */
    private fun getValueConditionSql(field: Field, condition: RangeCondition): String {
        val valueListSql = ReferenceDefaultValueSql.valueListConditionSql(field, condition)
        return if (valueListSql.isNotEmpty()) {
            valueListSql
        } else {
            val valuesJoined = condition.values.joinToString(",") { getConvertedValue(field, it) }
            val operator = if (condition.contains) "IN" else "NOT IN"
            "${getConvertedValueColumn(field, condition.values)} $operator ($valuesJoined)"
        }
    }

    /**
     * Date-only fields store milliseconds, so value / 1000 gives seconds for SQLite's DATE with
     * 'unixepoch' and compares calendar days. Otherwise, the column is cast to NUMERIC when the
     * value, or a list's first element, is a Number.
     */
    private fun getConvertedValueColumn(field: Field, value: Any): String =
        if (field is FieldDate && field.onlyDate) {
            "DATE(value / 1000, 'unixepoch')"
        } else if (isValueNumeric(value)) {
            "CAST(value AS NUMERIC)"
        } else {
            "value"
        }

    /**
     * Date values are inserted unquoted into the same DATE expression as the column; all other
     * values become quoted string literals.
     */
    private fun getConvertedValue(field: Field, value: Any?): String =
        if (field is FieldDate && field.onlyDate) {
            "DATE($value / 1000, 'unixepoch')"
        } else {
            quoted(value)
        }

    /**
     * For a list, only the first element is checked.
     */
    private fun isValueNumeric(value: Any?) =
        value is Number || (value is List<*> && value.isNotEmpty() && value[0] is Number)

    private fun quoted(value: Any?): String = "'${escaped(value)}'"

    /**
     * Single quotes are doubled for SQL, so it's becomes it''s. A null value becomes the text
     * null.
     */
    private fun escaped(value: Any?): String = value.toString().replace("'", "''")

    private fun getNullableCondition(condition: NullableCondition): String {
        val operator = if (condition.isNull) "IS NULL" else "IS NOT NULL"
        return "(alias IS ${quoted(condition.alias)} AND value $operator)"
    }

    /**
     * (1 = 1) matches every row and (1 = 0) matches none. calcConditionSize counts either as 0
     * rows.
     */
    private fun getAssertCondition(condition: AssertCondition): String = "(1 = ${if (condition.value) 1 else 0})"

    /**
     * Both bounds are exclusive. value + 0 makes SQLite compare numerically, while the quoted form
     * compares as text.
     */
    private fun getRangeCondition(condition: Range): String =
        "(id IS ${condition.id} AND " +
                (if (condition.isNumber) "value + 0 > ${condition.min} AND " else "value > ${quoted(condition.min)} AND ") +
                if (condition.isNumber) "value + 0 < ${condition.max})" else "value < ${quoted(condition.max)})"

    private fun getNullableIdCondition(condition: Nullable): String =
        "(id IS ${condition.id} AND value IS ${if (condition.isNull) "NULL)" else "NOT NULL)"}"

    /**
     * With value 7, this also matches a null value whose default_value starts with {"id":7, or
     * {"id":7}. The following comma or brace keeps {"id":70 from matching.
     */
    private fun getEqualityCondition(condition: Equality): String =
        "(id IS ${condition.id} AND " +
                (if (condition.isNumber) "(value + 0 = ${condition.value} OR " else "(value IS ${quoted(condition.value)} OR ") +
                "(value IS NULL AND (default_value LIKE '{\"id\":${escaped(condition.value)},%' OR default_value LIKE '{\"id\":${escaped(condition.value)}}%'))))"

    /**
     * Listed values match directly or through a default_value id, and allowNoValue also admits
     * rows with neither value nor default.
     */
    private fun getPresenceCondition(condition: Presence): String = when {
        condition.values.isNotEmpty() -> {
            val valuesJoinedString = condition.values.joinToString(",") { quoted(it) }
            val valuesIdsInDefaultValueCondition = condition.values.joinToString(" OR ") {
                "(value IS NULL AND (default_value LIKE '{\"id\":${escaped(it)},%' OR default_value LIKE '{\"id\":${escaped(it)}}%'))"
            }
            "(id IS ${condition.id} AND (" +
                    (if (condition.allowNoValue) "(value IS NULL AND default_value IS NULL) OR " else "") +
                    "(value IN ($valuesJoinedString)) OR $valuesIdsInDefaultValueCondition" +
                    "))"
        }

        // With no values and allowNoValue false, the else branch returns an empty string, so the
        // condition is skipped in WHERE.
        condition.values.isEmpty() && condition.allowNoValue -> {
            "(id IS ${condition.id} AND ((value IS NULL AND default_value IS NULL)))"
        }

        else -> ""
    }

    private fun appendGroupBy() {
        // A record matches when it has a row for every where condition (plus the ordering field)
        val resultConditionsSize = calcWhereConditionsCount() +
                if (order != null && (whereConditions.isEmpty() || order!!.id != whereConditions.last().id)) 1 else 0

        // An exact = is used when rows are required per condition. A true assert without an order
        // uses >=, because (1 = 1) matches every row of a record and can push the count past the
        // total. With no conditions and no order this becomes ">= 0", which keeps every record.
        query += " GROUP BY record_id HAVING COUNT(record_id)" +
                (if ((whereConditions.isNotEmpty() && !hasTrueAssert) || order != null) {
                    " = "
                } else {
                    " >= "
                }) +
                resultConditionsSize
    }

    private fun calcWhereConditionsCount(): Int = whereConditions.sumBy { calcConditionSize(it) }

    private fun calcConditionSize(condition: WhereCondition): Int =
        if (condition is ComplexCondition) {
            // ComplexConditionSizeCalculator supplies how many matching rows a complex condition
            // contributes to the count.
            ComplexConditionSizeCalculator.getCount(condition)
        } else if (condition is AssertCondition) {
            0
        } else {
            1
        }

    private fun appendOrderBy() {
        // Sorting is case-insensitive, with value + 0 for numeric order. record_id in the same
        // direction breaks ties, so equal values keep a repeatable order.
        order?.let {
            query += " ORDER BY "
            query += if (it.isNumber) "value + 0 " else "value "
            query += if (it.asc) "COLLATE NOCASE ASC" else "COLLATE NOCASE DESC"
            query += if (it.asc) ", record_id ASC" else ", record_id DESC"
        }
    }
}
