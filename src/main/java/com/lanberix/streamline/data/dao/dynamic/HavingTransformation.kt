/*
 * Appends a HAVING clause to a query, built from one condition as the value column, a checked
 * operator and a quoted value or list. The operator is normalised and must be in the accepted set,
 * otherwise building the query fails.
 */
package com.lanberix.streamline.data.dao.dynamic

import com.lanberix.streamline.domain.entity.Having

import org.mozilla.javascript.NativeArray

internal class HavingTransformation(
    private val having: Having
) : SqlQueryTransformation {

    private var query = ""

    // SQLite binary comparison operators accepted in a HAVING clause
    private val sqlOperators = setOf(
        "=", "==", "!=", "<>", "<", "<=", ">", ">=",
        "IN", "NOT IN", "LIKE", "NOT LIKE", "GLOB", "NOT GLOB", "IS", "IS NOT"
    )

    override fun apply(sql: String): String {
        query = sql
        appendHaving()
        return query
    }

    private fun appendHaving() {
        query = "$query HAVING ${getConvertedValueColumn()} ${getOperator()} ${getValue()}"
    }

    private fun getConvertedValueColumn(): String {
        // A numeric comparison value makes the column compare as a number instead of as text.
        return when (having.value) {
            is Number -> "CAST(value AS NUMERIC)"
            else -> "value"
        }
    }

    private fun getOperator(): String {
        return when (having.operator) {
            "NOTIN" -> "NOT IN"
            else -> having.operator.trim().replace(Regex("\\s+"), " ").uppercase().also {
                // Any other spelling is normalised, e.g. " not  like " becomes NOT LIKE and
                // passes, while an unknown operator makes require throw IllegalArgumentException.
                require(it in sqlOperators) { "Unsupported HAVING operator: ${having.operator}" }
            }
        }
    }

    private fun getValue(): String {
        return when (val value = having.value) {
            is NativeArray -> joinNativeArray(value)
            else -> quote(having.value)
        }
    }

    private fun joinNativeArray(nativeArray: NativeArray): String {
        return nativeArray
            .joinToString(",") { quote(it) }
            .let { "($it)" }
    }

    // SQL string literal with embedded quotes doubled
    private fun quote(value: Any?): String {
        return "'${value.toString().replace("'", "''")}'"
    }
}
