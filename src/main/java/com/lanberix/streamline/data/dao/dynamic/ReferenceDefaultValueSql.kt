/*
 * Builds raw SQL text that lets a filter on `value` also match ids kept in `default_value` when
 * `value` is NULL, and match ids inside REFERENCE_TO_LIST values stored as bracketed lists. Each
 * public builder checks the field type and for empty input, removes duplicate ids, then picks a
 * none, all or any form. Ids are inlined as quoted literals, not bound parameters.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.RangeCondition

/**
 * Query fragments for REFERENCE-style values stored as `default_value`.
 *
 * Referenced records are found in `default_value` by their `{"id":` entries, and
 * REFERENCE_TO_LIST values are matched as comma separated id lists.
 */
object ReferenceDefaultValueSql {

    /**
     * Its length, 6, is the divisor that turns removed characters into an entry count.
     */
    private const val ID_PREFIX = "{\"id\":"

    fun keepsRecordsInDefaultValue(field: Field): Boolean =
        field.type == FieldType.REFERENCE ||
        field.type == FieldType.REFERENCE_TO_LIST ||
        field.type == FieldType.GLOBAL_REFERENCE

    fun rangeConditionSql(field: Field, condition: RangeCondition): String {
        // An empty string means nothing to add, so callers can append the result as is.
        if (!keepsRecordsInDefaultValue(field) || condition.values.isEmpty()) return ""

        // Dropping duplicates by escaped text makes 5 and "5" count once; the all-ids forms
        // compare a match total with an id count, which duplicates would inflate.
        val values = condition.values.distinctValues()
        val sql = when {
            !condition.contains -> notContains(values)
            condition.wholeValue -> contains(values)
            else -> containsOneOf(values)
        }
        // The leading OR widens the caller's condition, and default_value is consulted only for
        // rows whose value is NULL.
        return " OR (value IS NULL AND $sql)"
    }

    fun valueListConditionSql(field: Field, condition: RangeCondition): String {
        if (field.type != FieldType.REFERENCE_TO_LIST || condition.values.isEmpty()) return ""

        val values = condition.values.distinctValues()
        return when {
            !condition.contains -> notContainsInValueList(values)
            condition.wholeValue -> containsInValueList(values)
            else -> containsOneOfInValueList(values)
        }
    }

    fun emptyValueAndDefaultValue(): String = "(value IS NULL AND default_value IS NULL)"

    private fun contains(values: List<Any>): String {
        val count = recordsCount()
        val found = values.joinToString(separator = " + ") { value -> containsId(value) }
        // Each true match adds 1, so the sum must equal the entry count: default_value holding ids
        // 3 and 7 with values [3, 7] gives 2 = 1 + 1 and matches, while values [3] gives 2 ≠ 1 and
        // fails.
        return "($count > 0 AND $count = ($found))"
    }

    /**
     * Brackets wrap only two or more terms, since a single term is already bracketed.
     */
    private fun containsOneOf(values: List<Any>): String =
        values.joinToString(
            separator = " OR ",
            prefix = if (values.size > 1) "(" else "",
            postfix = if (values.size > 1) ")" else ""
        ) { value -> containsId(value) }

    private fun notContains(values: List<Any>): String =
        values.joinToString(
            separator = " AND ",
            prefix = if (values.size > 1) "(" else "",
            postfix = if (values.size > 1) ")" else ""
        ) { value -> notContainsId(value) }

    // Number of `{"id":` entries in the default value
    private fun recordsCount(): String {
        val column = "default_value"
        // Removing every prefix shortens the text by 6 per entry, so two entries shorten it by 12
        // and give 2.
        return "((LENGTH($column) - LENGTH(REPLACE($column, '$ID_PREFIX', ''))) / ${ID_PREFIX.length})"
    }

    /**
     * Requiring a comma or closing brace after the id keeps 3 from matching an entry for 31.
     */
    private fun containsId(value: Any): String =
        "(${likeId(value, "LIKE", ",")} OR ${likeId(value, "LIKE", "}")})"

    private fun notContainsId(value: Any): String =
        "(${likeId(value, "NOT LIKE", ",")} AND ${likeId(value, "NOT LIKE", "}")})"

    private fun likeId(value: Any, operator: String, ending: String): String =
        "default_value $operator '%$ID_PREFIX${value.escapeSingleQuotes()}$ending%'"

    private fun containsInValueList(values: List<Any>): String {
        val count = valueListIdsCount()
        val found = values.joinToString(separator = " + ") { value -> containsListedId(value) }
        return "($count > 0 AND $count = ($found))"
    }

    private fun containsOneOfInValueList(values: List<Any>): String =
        values.joinToString(
            separator = " OR ",
            prefix = if (values.size > 1) "(" else "",
            postfix = if (values.size > 1) ")" else ""
        ) { value -> containsListedId(value) }

    private fun notContainsInValueList(values: List<Any>): String =
        values.joinToString(
            separator = " AND ",
            prefix = if (values.size > 1) "(" else "",
            postfix = if (values.size > 1) ")" else ""
        ) { value -> notContainsListedId(value) }

    private fun valueListIdsCount(): String {
        val value = separatedValueList()
        // ",1,2," has 3 commas, and one less gives its 2 ids.
        return "(LENGTH($value) - LENGTH(REPLACE($value, ',', '')) - 1)"
    }

    // Turns a "[1, 2]" list into ",1,2,"
    private fun separatedValueList(): String {
        val column = "value"
        // Stripping spaces and framing with commas puts every id, first and last included, between
        // two commas.
        return "(',' || REPLACE(REPLACE(REPLACE($column, '[', ''), ']', ''), ' ', '') || ',')"
    }

    private fun containsListedId(value: Any): String =
        "(${likeListedId(value, "LIKE")})"

    private fun notContainsListedId(value: Any): String =
        "(${likeListedId(value, "NOT LIKE")})"

    /**
     * The pattern '%,12,%' matches only a whole id 12, not 112 or 123.
     */
    private fun likeListedId(value: Any, operator: String): String =
        "${separatedValueList()} $operator '%,${value.escapeSingleQuotes()},%'"

    private fun List<Any>.distinctValues(): List<Any> =
        distinctBy { value -> value.escapeSingleQuotes() }

    /**
     * Doubling quotes keeps the value inside its SQL string literal.
     */
    private fun Any.escapeSingleQuotes(): String = toString().replace("'", "''")
}
