/*
 * Turns field aliases, operator names and JS values into a tree of ValueCondition for one custom
 * object. createCondition maps each operator name to a LIKE, range, null-check or plain alias
 * condition, and parseFieldValue converts the value to the field's stored type. addCondition sets
 * the root. The add-and and add-or methods wrap the current root in a ComplexCondition with the
 * new part on the right, so successive calls build a left-nested tree.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.JSEnvironmentUtils
import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.util.DateUtils
import java.text.ParseException
import java.util.Date

open class JsQueryCondition(private val customObject: CustomObject) {
    /**
     * Root of the tree. It stays null until a condition is set, and the builder adds it to a query
     * only when it is not null.
     */
    var condition: ValueCondition? = null

    fun addCondition(fieldAlias: String, operator: String, value: Any?): JsQueryCondition {
        this.condition = createCondition(fieldAlias, operator, value)
        return this
    }

    /**
     * Takes only a String value and uses the = operator.
     */
    fun addAndCondition(fieldAlias: String, value: String): JsQueryCondition {
        return addAndCondition(fieldAlias, "=", value)
    }

    /**
     * Requires an existing root. Example: addCondition(a).addAndCondition(b).addOrCondition(c)
     * yields ((a AND b) OR c), because call order decides the grouping and AND has no precedence
     * over OR.
     */
    fun addAndCondition(fieldAlias: String, operator: String, value: Any?): JsQueryCondition {
        if (condition == null) {
            throw NullPointerException("Cannot append empty condition")
        }
        val condition = createCondition(fieldAlias, operator, value)
        append(ConditionSign.AND, condition)
        return this
    }

    fun addOrCondition(fieldAlias: String, value: String): JsQueryCondition {
        return addOrCondition(fieldAlias, "=", value)
    }

    fun addOrCondition(fieldAlias: String, operator: String, value: Any?): JsQueryCondition {
        if (condition == null) {
            throw NullPointerException("Cannot append empty condition")
        }

        val condition = createCondition(fieldAlias, operator, value)
        append(ConditionSign.OR, condition)
        return this
    }

    fun addAnd(vararg conditions: JsQueryCondition): JsQueryCondition {
        appendWithConditions(ConditionSign.AND, *conditions)
        return this
    }

    fun addOr(vararg conditions: JsQueryCondition): JsQueryCondition {
        appendWithConditions(ConditionSign.OR, *conditions)
        return this
    }

    /**
     * Example: on an empty object, addAnd(x, y, z) makes x the root, then (x AND y), then ((x AND
     * y) AND z). Arguments whose condition is null are skipped.
     */
    private fun appendWithConditions(sign: ConditionSign, vararg conditions: JsQueryCondition) {
        var startIndex = 0
        if (condition == null) {
            // With no root, the first argument that has a condition becomes the root. An empty
            // argument list throws ArrayIndexOutOfBoundsException.
            condition = conditions[0].condition
            startIndex = 1
        }
        for (i in startIndex until conditions.size) {
            if (condition == null) condition = conditions[i].condition
            else appendWithCondition(sign, conditions[i])
        }
    }

    private fun appendWithCondition(sign: ConditionSign, queryCondition: JsQueryCondition) {
        queryCondition.condition?.let { append(sign, it) }
    }


    /**
     * Throws NullPointerException when there is no root to wrap.
     */
    private fun append(sign: ConditionSign, valueCondition: ValueCondition) {
        condition?.let {
            condition = ComplexCondition(0, it, sign, valueCondition)
        } ?: throw NullPointerException()
    }

    private fun createCondition(fieldName: String, operator: String, value: Any?): ValueCondition {
        // Operator names are matched exactly, including case. Any other text, such as "=" or ">",
        // is passed unchanged as the alias condition's operator.
        when (operator) {
            "ENDSWITH", "STARTSWITH" -> return createStartsOrEndsWithCondition(
                fieldName,
                operator,
                value
            )

            "LIKE", "NOTLIKE", "CONTAINS", "DOES NOT CONTAIN" -> return createContainsCondition(
                fieldName,
                operator,
                value
            )

            "IN", "NOTIN" -> return addInCondition(fieldName, operator, value)

            "ISNULL", "ISNOTNULL" -> {
                // The value is ignored here. ISNULL gives true and ISNOTNULL gives false.
                return NullableCondition(0, fieldName, "ISNULL" == operator)
            }

        }
        return createAliasCondition(fieldName, operator, value)
    }

    private fun addInCondition(fieldName: String, operator: String, value: Any?): RangeCondition {
        // List items are converted to the field's type with nulls dropped. Items parsed from a
        // String stay as text, and no field lookup is made for them.
        return when (value) {
            is List<*> -> {
                val cField =
                    customObject.getCopyCustomFieldBy(fieldName) ?: throw IllegalArgumentException("Field $fieldName not found")

                return RangeCondition(0, fieldName,
                    value.filterNotNull()
                        .map { parseFieldValue(cField, it) }
                    ,"IN" == operator
                )

            }
            is String -> {

                return RangeCondition(0, fieldName,
                    parseList(value),"IN" == operator
                )
            }
            else -> throw IllegalArgumentException("undefined type")
        }
    }

    // Parses a bracketed list such as "[a, b, c]" into its items
    private fun parseList(value: String): MutableList<String> {
        // The whole string must match: one or more items made of letters, digits, dot, underscore
        // or hyphen, separated by a comma and optional spaces after it. Example: "[1, 2,3]" gives
        // ["1", "2", "3"], while "[]" or "[a ,b]" throws.
        val regex = Regex("^\\[([.a-zA-Z0-9_-]+(?:, *[.a-zA-Z0-9_-]+)*)]")
        val matcher = regex.matchEntire(value)
        return matcher?.groupValues?.let {
            // Group 1 holds the items without brackets, and the split drops the spaces around each
            // comma.
            Regex("\\s*,\\s*").split(it[1]).toMutableList()
        } ?: throw IllegalArgumentException("Incorrect array value in condition")
    }

    private fun createStartsOrEndsWithCondition(
        fieldAlias: String, operator: String, value: Any?
    ): AliasCondition {
        // Example: STARTSWITH with "ab" gives "ab%" and ENDSWITH gives "%ab". Both then become
        // LIKE conditions.
        val resultValue =
            if ("STARTSWITH" == operator) "$value%" else "%$value"
        return createLikeCondition(fieldAlias, resultValue)
    }

    private fun createLikeCondition(fieldAlias: String, value: Any?): AliasCondition {
        return createAliasCondition(fieldAlias, "LIKE", value)
    }

    private fun createContainsCondition(
        fieldAlias: String,
        operator: String,
        value: Any?
    ): AliasCondition {
        // LIKE is wrapped the same way as CONTAINS, so "ab" becomes "%ab%" for both. NOTLIKE and
        // DOES NOT CONTAIN become NOT LIKE.
        val newOperator =
            if ("LIKE" == operator || "CONTAINS" == operator) "LIKE" else "NOT LIKE"
        val newValue = "%$value%"
        return createAliasCondition(fieldAlias, newOperator, newValue)
    }

    private fun createAliasCondition(
        fieldAlias: String, operator: String, value: Any?
    ): AliasCondition {
        // A null value is rejected, so null checks must use ISNULL or ISNOTNULL.
        if (value == null) throw IllegalArgumentException("null value")

        val value = parseFieldValue(fieldAlias, value)
        return AliasCondition(0, fieldAlias, operator, value)
    }

    private fun parseFieldValue(fieldAlias: String, value: Any): Any {
        // The field must exist on the custom object, or IllegalArgumentException is thrown.
        val cField =
            customObject.getCopyCustomFieldBy(fieldAlias) ?: throw IllegalArgumentException("Field $fieldAlias not found")
        return parseFieldValue(cField, value)
    }

    // Converts a JS value to the type stored by the field
    private fun parseFieldValue(cField: CField, value: Any): Any {
        // Every DATETIME value becomes epoch-millisecond text, and a Long is taken as millis
        // already. INTEGER truncates numbers, so 3.7 gives 3, and a non-numeric String throws
        // NumberFormatException. Values of other field types pass unchanged, as do INTEGER and
        // FLOAT values that are neither Number nor String.
        return when {
            cField.type === CFType.DATETIME && value is String -> convertDateTime(value)
            cField.type === CFType.DATETIME && value is Date -> toSqlFormat(value)
            cField.type === CFType.DATETIME && value is Long -> value.toString()
            cField.type === CFType.DATETIME -> tryConvertNativeDate(value)
            cField.type === CFType.INTEGER && value is Number -> value.toInt()
            cField.type === CFType.INTEGER && value is String -> value.toInt()
            cField.type === CFType.FLOAT && value is Number -> value.toDouble()
            cField.type === CFType.FLOAT && value is String -> value.toDouble()
            else -> value
        }
    }

    private fun convertDateTime(value: String): String {
        return try {
            // A null parse result raises NullPointerException, which this catch does not handle.
            // Only a ParseException keeps the original string.
            val date = DateUtils.tryParseDate(value) ?: throw NullPointerException()
            toSqlFormat(date)
        } catch (ignore: ParseException) {
            value
        }
    }

    private fun tryConvertNativeDate(value: Any?): String {
        // Handles DATETIME values that are not a String, Date or Long, converting them through the
        // script environment's JS-to-Java conversion.
        val date = JSEnvironmentUtils.jsToJava(value, Date::class.java)
        return toSqlFormat(date)
    }

    private fun toSqlFormat(date: Date): String {
        // Example: a Date at the epoch gives "0". The text is milliseconds, not a formatted date.
        return date.time.toString()
    }
}
