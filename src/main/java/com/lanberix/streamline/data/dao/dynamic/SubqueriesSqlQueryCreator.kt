/*
 * Builds an SQLite SELECT that returns the distinct record_id values of one model's dynamic table
 * that match a condition tree. createSql stores the model id, server and table name in fields and
 * keeps the first WhereCondition. It then calls initQuery and appendWhereConditions in that order,
 * and the helper methods read those fields. Complex conditions turn into nested "record_id IN
 * (subquery)" clauses joined by AND, OR or =. Leaf conditions turn into tests on the alias, value
 * and default_value columns. Reference-like fields also look for ids inside default_value.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.AssertCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.FieldDate
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.entity.WhereCondition
import com.lanberix.streamline.domain.repository.ModelResourcesRepository

class SubqueriesSqlQueryCreator(
    private val modelResourcesRepository: ModelResourcesRepository
): RecordsByConditionsSqlQueryCreator {

    /**
     * Set by initQuery; appendWhereConditions then appends to it with +=, so initQuery must run
     * first.
     */
    private lateinit var query: String
    private lateinit var server: String
    private lateinit var table: String
    private var modelId: Int = 0
    /**
     * Null means the query gets no WHERE clause.
     */
    private var condition: WhereCondition? = null
    /**
     * Loaded only when a condition exists; every leaf builder looks up its field here by alias and
     * throws if the alias is missing.
     */
    private lateinit var modelFields: List<Field>

    override suspend fun createSql(modelId: Int, server: String, conditions: List<ValueCondition>): String {
        this.modelId = modelId
        this.server = server
        table = DynamicParametersStructure.getTableName(modelId, server)

        // Only the first WhereCondition is used; later ones and other ValueCondition kinds are
        // ignored.
        condition = conditions.find { it is WhereCondition } as? WhereCondition

        initQuery()
        appendWhereConditions()

        return query
    }

    private fun initQuery() {
        query = StringBuilder()
            .append("SELECT DISTINCT record_id")
            .append(" FROM ")
            .append(table)
            .toString()
    }

    private suspend fun appendWhereConditions() {
        // With no condition the result is just "SELECT DISTINCT record_id FROM <table>".
        val condition = condition ?: return
        // The fields must be loaded before getWhereSql runs, because the alias lookups read
        // modelFields.
        modelFields = modelResourcesRepository.getFields(modelId, server)
        query += " WHERE " + getWhereSql(condition)
    }

    /**
     * A leaf at the top level filters rows directly. In a complex tree each leaf becomes its own
     * record_id subquery. Each row matches one alias, so joining two alias tests with AND on a
     * single row could never match; comparing record sets can.
     */
    private fun getWhereSql(condition: WhereCondition): String {
        return if (condition is ComplexCondition) {
            getComplexSubquery(condition)
        } else getConditionSql(condition)
    }

    private fun getComplexSubquery(condition: ComplexCondition): String {
        // Parentheses are added only when there is a right side. For example, A OR B gives
        // "(record_id IN (...A) OR record_id IN (...B))", while a left-only node gives just the
        // left subquery.
        var query = if (condition.right != null) "(" else ""

        query += getSubquery(condition.left as WhereCondition)
        condition.right?.let { right ->
            query += " " + getConditionSignValue(condition.sign!!) + " "
            query += getSubquery(right as WhereCondition) + ")"
        }

        return query
    }

    /**
     * EQUAL puts "=" between two IN tests, which compares their truth values.
     */
    private fun getConditionSignValue(sign: ConditionSign) = when (sign) {
        ConditionSign.OR -> "OR"
        ConditionSign.EQUAL -> "="
        ConditionSign.AND -> "AND"
    }

    private fun getSubquery(condition: WhereCondition): String {
        return if (condition is ComplexCondition) {
            getComplexSubquery(condition)
        } else getConditionSubquery(condition)
    }

    private fun getConditionSubquery(condition: WhereCondition): String {
        val conditionSql = getConditionSql(condition)
        val idsSubquery = StringBuilder()
            .append("SELECT record_id")
            .append(" FROM ")
            .append(table)
            .append((" WHERE "))
            .append(conditionSql)
            .toString()
        // For example, a leaf gives "record_id IN (SELECT record_id FROM t WHERE (alias IS 'x' AND
        // ...))".
        return "record_id IN ($idsSubquery)"
    }

    /**
     * Any other condition type yields an empty string.
     */
    private fun getConditionSql(condition: WhereCondition): String {
        return when (condition) {
            is AliasCondition -> getAliasConditionSql(condition)
            is RangeCondition -> getContainsConditionSql(condition)
            is NullableCondition -> getNullableConditionSql(condition)
            is RecordsRange -> getRecordsConditionSql(condition)
            is AssertCondition -> getAssertConditionSql(condition)
            else -> ""
        }
    }

    private fun getAliasConditionSql(condition: AliasCondition): String {
        val field = modelFields.find { it.alias == condition.alias }
            ?: throw IllegalArgumentException("Field ${condition.alias} not found")
        val aliasConditionSql = if (useDefaultValue(field))
            createAliasConditionWithDefaultValue(field, condition)
        else
            createAliasCondition(field, condition)
        var sql = ""

        // The alias is compared with IS, which also treats NULL as equal to NULL.
        sql += "(alias IS '${condition.alias}'" +
                " AND "
        // For "!=" and "NOT LIKE", rows with a null value also match, because comparing NULL would
        // otherwise drop them. For example, "!=" with 5 gives "(alias IS 'a' AND (CAST(value AS
        // NUMERIC) != '5' OR value IS NULL))".
        sql += if (excludeNulls(condition))
            aliasConditionSql + ")"
        else
            "($aliasConditionSql OR value IS NULL))"
        return sql
    }

    private fun useDefaultValue(field: Field): Boolean {
        return ReferenceDefaultValueSql.keepsRecordsInDefaultValue(field)
    }

    private fun createAliasConditionWithDefaultValue(field: Field, condition: AliasCondition): String {
            // Appended when the value is not numeric, so nothing extra is added.
            val defaultValue = ""
            return when (field.type) {
                FieldType.REFERENCE_TO_LIST -> createRTLAliasCondition(condition)
                FieldType.GLOBAL_REFERENCE -> {
                   // The stored value looks like "coId:recordId". When value is null, both ids
                   // must appear in the default_value JSON.
                   val (coId, recordId) = parseGlobRefValue(condition.value)
                    val sql = "(value ${sqlOperator(condition.operator)} '$coId:$recordId'"
                    "$sql OR (value IS NULL AND default_value LIKE '%\"id\":${recordId}%' " +
                            "AND default_value LIKE '%\"co_id\":${coId}%'))"
                }
                else -> {
                    // Strips "%" and truncates: "12.7%" gives 12, and "abc" gives null. Only a
                    // numeric value opens the parenthesised OR that checks default_value.
                    val recordId = findRecordId(condition.value)
                    var sql = if (recordId != null) "(" else ""
                    sql += getConvertedValueColumn(field, condition.value) +
                                " " + sqlOperator(condition.operator) + " " +
                                getConvertedValue(field, condition.value)
                    // The id must be followed by ",", "}" or ".", so id 1 does not match an entry
                    // for 12.
                    sql += if (recordId != null) {
                        " OR (value IS NULL "+
                                "AND (default_value LIKE '%{\"id\":${escapeSingleQuotes(recordId)},%' " +
                                "OR default_value LIKE '%{\"id\":${escapeSingleQuotes(recordId)}}%' " +
                                "OR default_value LIKE '%{\"id\":${escapeSingleQuotes(recordId)}.%')))"
                    } else defaultValue
                    sql
                }
            }
    }

    private fun findRecordId(value: Any): Int? {
        return value.toString().replace("%", "").toFloatOrNull()?.toInt()
    }

    private fun createAliasCondition(field: Field, condition: AliasCondition): String {
        return getConvertedValueColumn(field, condition.value) +
                " " + sqlOperator(condition.operator) + " " +
                getConvertedValue(field, condition.value)
    }

    private fun sqlOperator(operator: Any?): String {
        val text = operator.toString()
        // Only letters, <, >, =, !, @ and spaces are accepted, because the text goes into the SQL
        // unquoted; anything else throws IllegalArgumentException.
        require(text.matches(Regex("[A-Za-z<>=!@ ]+"))) { "Unsupported operator $text" }
        return text
    }

    private fun createRTLAliasCondition(condition: AliasCondition): String {
        // "@>" requires every listed id to be present. "!@>" negates that same AND, so it matches
        // unless all of them are present. Any other operator tests a single numeric id.
        return when (condition.operator) {
            "@>" -> (condition.value as List<Double>).joinToString(
                " AND ",
                "(",
                ")"
            ) {
                // The ids arrive as Doubles and are truncated to Int.
                listedIdSql(it.toInt())
            }
            "!@>" -> (condition.value as List<Double>).joinToString(
                prefix = "NOT (",
                postfix = ")",
                separator = " AND "
            ) {
                listedIdSql(it.toInt())
            }
            else -> listedIdSql((condition.value as Number).toInt())
        }
    }

    // The id is in the "[1, 2]" list stored as value, or, with no value, in a {"id": entry of
    // default_value; the id is matched whole.
    private fun listedIdSql(id: Int): String =
        "((value IS NOT NULL AND (',' || REPLACE(REPLACE(REPLACE(value, '[', ''), ']', ''), ' ', '') || ',') LIKE '%,$id,%')" +
                " OR (value IS NULL AND (default_value LIKE '%{\"id\":$id,%' OR default_value LIKE '%{\"id\":$id}%')))"

    /**
     * A non-map value gives (0, 0). The "model" and "id" entries are parsed through Float, so a
     * missing key throws NumberFormatException.
     */
    private fun parseGlobRefValue(value: Any?): Pair<Int, Int> {
        if (value !is Map<*, *>) return Pair(0, 0)
        val coId = value["model"].toString().toFloat().toInt()
        val recordId = value["id"].toString().toFloat().toInt()
        return Pair(coId, recordId)
    }

    private fun excludeNulls(condition: AliasCondition): Boolean {
        return condition.operator != "!=" && condition.operator != "NOT LIKE"
    }

    private fun getContainsConditionSql(condition: RangeCondition): String {
        val field = modelFields.find { it.alias == condition.alias }
            ?: throw IllegalArgumentException("Field ${condition.alias} not found")
        // Whatever text rangeConditionSql returns is concatenated right after the value test, with
        // no separator added here.
        return "(alias IS '${condition.alias}' AND (" +
                getValueConditionSql(field, condition) +
                ReferenceDefaultValueSql.rangeConditionSql(field, condition) +
                (if (!condition.contains && field.type != FieldType.DATETIME)
                    " OR " + nullValueAndNullDefaultValue()
                else "") +
                "))"
    }

    private fun getValueConditionSql(field: Field, condition: RangeCondition): String {
        val valueListSql = ReferenceDefaultValueSql.valueListConditionSql(field, condition)
        // A non-empty result from the reference helper replaces the plain IN list entirely.
        if(valueListSql.isNotEmpty()) return valueListSql

        val negation = if (condition.contains) "IN" else "NOT IN"
        val values = condition.values.joinToString(",") {
            getConvertedValue(field, it)
        }
        // The column form depends on the whole list. For example, contains with [1, 2] gives
        // "CAST(value AS NUMERIC) IN ('1','2')".
        return getConvertedValueColumn(field, condition.values) +
                " $negation ($values)"
    }

    private fun nullValueAndNullDefaultValue(): String {
        return ReferenceDefaultValueSql.emptyValueAndDefaultValue()
    }

    private fun getConvertedValueColumn(field: Field, value: Any?): String {
        return when {
            // Dates are stored in milliseconds. With onlyDate the comparison is by calendar day;
            // otherwise it is by whole seconds.
            field is FieldDate && field.onlyDate ->
                "DATE(value / 1000, 'unixepoch')"

            field is FieldDate ->
                "CAST(value / 1000 AS INTEGER)"

            isValueNumeric(value) -> "CAST(value AS NUMERIC)"
            else -> "value"
        }
    }

    private fun getConvertedValue(field: Field, value: Any): String {
        return when {
            field is FieldDate && field.onlyDate ->
                "DATE(${dateValueSql(value)} / 1000, 'unixepoch')"

            field is FieldDate ->
                "CAST(${dateValueSql(value)} / 1000 AS INTEGER)"

            else -> "'${escapeSingleQuotes(value)}'"
        }
    }

    private fun dateValueSql(value: Any): String =
        if (value is Number) value.toString() else "'${escapeSingleQuotes(value)}'"

    private fun escapeSingleQuotes(value: Any) =
        value.toString().replace("'", "''")

    private fun isValueNumeric(value: Any?): Boolean {
        return when(value) {
            is Number -> true
            is List<*> -> value.isNotEmpty() && value[0] is Number
            else -> false
        }
    }

    private fun getNullableConditionSql(condition: NullableCondition): String {
        val field = modelFields.find { it.alias == condition.alias }
            ?: throw IllegalArgumentException("Field ${condition.alias} not found")
        return if (condition.isNull)
            getIsNullConditionSql(field, condition.alias)
        else
            getIsNotNullConditionSql(field, condition.alias)
    }

    private fun getIsNullConditionSql(field: Field, alias: String): String {
        var defaultCondition = ""
        // For fields whose records can live in default_value, a null test also requires the
        // default to be null or that type's empty marker.
        if (useDefaultValue(field)) {
            val emptyDefaultValue = getEmptyDefaultValue(field)
            defaultCondition = " AND (default_value IS NULL OR default_value = $emptyDefaultValue)"
        }
        return "(alias IS '$alias' " +
                "AND (value IS NULL OR value = 'NULL')$defaultCondition)"
    }

    private fun getIsNotNullConditionSql(field: Field, alias: String): String {
        var defaultCondition = ""
        if (useDefaultValue(field)) {
            val emptyDefaultValue = getEmptyDefaultValue(field)
            // A value counts as present if either value is set or default_value holds something
            // other than the empty marker.
            defaultCondition = " OR (default_value IS NOT NULL AND default_value != $emptyDefaultValue)"
        }
        return "(alias IS '$alias' " +
                "AND (value IS NOT NULL AND value != 'NULL'$defaultCondition))"
    }

    /**
     * The empty marker is '{}' for a single reference, '[]' for a list reference and '' for any
     * other type.
     */
    private fun getEmptyDefaultValue(field: Field): String {
        return when (field.type) {
            FieldType.REFERENCE -> "'{}'"
            FieldType.REFERENCE_TO_LIST -> "'[]'"
            else -> return "''"
        }
    }

    private fun getRecordsConditionSql(condition: RecordsRange): String {
        // Each id is quoted as text. For example, [3, 7] gives "(record_id IN ('3','7'))".
        val ids = condition.recordsIds.joinToString (",") {
            "'$it'"
        }
        return "(record_id IN ($ids))"
    }

    private fun getAssertConditionSql(condition: AssertCondition): String {
        // true gives "(1 = 1)", which matches every row; false gives "(1 = 0)", which matches
        // none.
        val value = if (condition.value) 1 else 0
        return "(1 = $value)"
    }
}
