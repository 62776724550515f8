/*
 * Builds a tree of query conditions for a custom object from script-facing calls, and each public
 * method returns the same instance so calls can be chained. createCondition makes one leaf: it
 * maps an operator string to a nullable, LIKE, range or plain alias condition and converts the
 * value by the field's type. The append methods then fold leaves into ComplexCondition nodes, with
 * the existing tree always on the left. All state lives in the one condition field, so
 * addCondition, addAnd or addOr must set it before addAndCondition or addOrCondition can extend
 * it.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.util.DateUtils
import java.text.ParseException
import java.util.Date
import java.util.Objects

open class JsQueryCondition(
    private val customObject: CustomObject
) {

    /**
     * Root of the current tree. It stays null until a first condition is set and grows into a
     * larger ComplexCondition on every append.
     */
    var condition: ValueCondition? = null

    private fun append(sign: ConditionSign, valueCondition: ValueCondition) {
        // The existing tree becomes the left side, so a AND b followed by OR c gives ((a AND b) OR
        // c); grouping follows call order only.
        condition = when (condition) {
            // Appending to nothing is refused here; the public append methods check first with
            // requireNonNull so the error carries a message.
            null -> throw NullPointerException()
            else -> ComplexCondition(condition = condition!!, sign = sign, second = valueCondition)
        }
    }

    private fun appendWithCondition(sign: ConditionSign, queryCondition: JsQueryCondition) {
        // A given condition that is still null is skipped silently rather than failing.
        queryCondition.condition?.let {
            append(sign = sign, valueCondition = it)
        }
    }

    private fun appendWithConditions(sign: ConditionSign, vararg queryConditions: JsQueryCondition) {
        // An empty condition takes the first given condition as its start
        var start = 0
        if (condition == null) {
            // If this condition is empty and no arguments are passed, indexing the first element
            // throws.
            condition = queryConditions[0].condition
            start = 1
        }

        for (i in start until queryConditions.size) {
            // Null conditions keep being skipped until one is non-null, so an empty target with
            // [null, null, c] ends up holding just c.
            if (condition == null) condition = queryConditions[i].condition
            else appendWithCondition(sign = sign, queryCondition = queryConditions[i])
        }
    }

    private fun convertDateTime(value: String): String {
        return try {
            // A null parse result becomes a NullPointerException, which is not caught here; only a
            // ParseException falls back to returning the input text unchanged.
            val date = DateUtils.tryParseDate(value) ?: throw NullPointerException()
            toSqlFormat(date = date)
        } catch (e: ParseException) {
            value
        }
    }


    /**
     * The null check runs while the argument is evaluated, before the field lookup, so a null
     * value fails even for an unknown field.
     */
    private fun createAliasCondition(fieldAlias: String, sign: String, value: Any?): AliasCondition {
        return AliasCondition(
            fieldAlias = fieldAlias,
            sign = sign,
            value = parseFieldValue(fieldAlias = fieldAlias, value = value ?: throw IllegalArgumentException("null value"))
        )
    }

    private fun createCondition(fieldAlias: String, sign: String, value: Any?): ValueCondition {
        // Operator names are matched exactly and case-sensitively; any other string, such as "="
        // or ">", passes through unchanged as the sign of a plain alias condition.
        return when (sign) {
            "ISNULL", "ISNOTNULL" -> NullableCondition(
                fieldAlias = fieldAlias,
                isNull = "ISNULL" == sign
            )
            "CONTAINS", "LIKE", "DOES NOT CONTAIN", "NOTLIKE" -> createContainsCondition(
                fieldAlias = fieldAlias,
                sign = sign,
                value = value
            )
            "STARTSWITH", "ENDSWITH" -> createStartsOrEndsWithCondition(
                fieldAlias = fieldAlias,
                sign = sign,
                value = value
            )
            "IN", "NOTIN" -> addInCondition(
                fieldAlias = fieldAlias,
                sign = sign,
                value = value
            )
            else -> createAliasCondition(
                fieldAlias = fieldAlias,
                sign = sign,
                value = value
            )
        }
    }

    private fun addInCondition(fieldAlias: String, sign: String, value: Any?): RangeCondition {
        return when (value) {
            is List<*> -> {
                // List elements are converted one by one with the field's type after nulls are
                // dropped, so [1, null, "2"] on an INTEGER field yields [1, 2].
                val cField = customObject.getCopyCustomFieldBy(alias = fieldAlias)
                        ?: throw IllegalArgumentException("Field $fieldAlias not found")

                RangeCondition(
                    fieldAlias = fieldAlias,
                    collection = value.filterNotNull().map { parseFieldValue(cField = cField, value = it) },
                    exists = "IN" == sign
                )
            }
            is String -> {
                // String input is parsed as bracketed text and kept as strings, without the field
                // lookup or type conversion that the list branch does.
                RangeCondition(
                    fieldAlias = fieldAlias,
                    collection = parseList(value = value),
                    exists = "IN" == sign
                )
            }
            else -> {
                throw IllegalArgumentException("undefined type")
            }
        }
    }

    private fun createContainsCondition(fieldAlias: String, sign: String, value: Any?): AliasCondition {
        // CONTAINS and LIKE both become LIKE and the other two become NOT LIKE; the value is
        // wrapped before type conversion, so "abc" is matched as "%abc%".
        return createAliasCondition(
            fieldAlias = fieldAlias,
            sign = if ("LIKE" == sign || "CONTAINS" == sign) "LIKE" else "NOT LIKE",
            value = "%$value%"
        )
    }

    private fun createLikeCondition(fieldAlias: String, value: Any?): AliasCondition {
        return createAliasCondition(
            fieldAlias = fieldAlias,
            sign = "LIKE",
            value = value
        )
    }

    private fun createStartsOrEndsWithCondition(fieldAlias: String, sign: String, value: Any?): AliasCondition {
        // STARTSWITH appends % and ENDSWITH prepends it, so "ab" gives "ab%" or "%ab".
        return createLikeCondition(
            fieldAlias = fieldAlias,
            value = if ("STARTSWITH" == sign) "$value%" else '%' + value.toString()
        )
    }


    private fun parseFieldValue(cField: CField<out Any>, value: Any): Any {
        // Branches are tried in order. Every DATETIME value ends as an epoch-millisecond string,
        // and a Long is taken as already being milliseconds. INTEGER and FLOAT accept numbers or
        // numeric strings, so 3.7 on an INTEGER field truncates to 3 and a non-numeric string
        // throws NumberFormatException. Any other combination is returned unchanged.
        return when {
            cField.getType() == CFType.DATETIME && value is String -> {
                convertDateTime(value = value)
            }
            cField.getType() == CFType.DATETIME && value is Date -> {
                toSqlFormat(date = value)
            }
            cField.getType() == CFType.DATETIME && value is Long -> {
                value.toString()
            }
            // Any other DATETIME value is handed to the JS converter as a script-native date.
            cField.getType() == CFType.DATETIME -> {
                tryConvertNativeDate(value)
            }
            cField.getType() == CFType.INTEGER && value is Number -> {
                value.toInt()
            }
            cField.getType() == CFType.INTEGER && value is String -> {
                value.toInt()
            }
            cField.getType() == CFType.FLOAT && value is Number -> {
                value.toDouble()
            }
            cField.getType() == CFType.FLOAT && value is String -> {
                value.toDouble()
            }
            else -> {
                value
            }
        }
    }

    private fun parseFieldValue(fieldAlias: String, value: Any): Any {
        val cField = customObject.getCopyCustomFieldBy(alias = fieldAlias)
                ?: throw IllegalArgumentException("Field $fieldAlias not found")

        return parseFieldValue(cField = cField, value = value)
    }

    private fun parseList(value: String): List<String> {
        // The whole string must be one bracketed, comma-separated list of items made of letters,
        // digits, dot, underscore or hyphen, with spaces allowed only after commas. For example,
        // "[a, b-2,c.d]" matches with group 1 "a, b-2,c.d".
        val result = Regex("^\\[([.a-zA-Z0-9_-]+(?:, *[.a-zA-Z0-9_-]+)*)]").matchEntire(value)
                ?: throw IllegalArgumentException("Incorrect array value in condition")

        // Splitting on commas with any surrounding whitespace turns "a, b-2,c.d" into ["a", "b-2",
        // "c.d"]; a limit of 0 means no limit.
        return Regex("\\s*,\\s*").split(result.groupValues[1], 0)
    }

    /**
     * Dates are stored as epoch milliseconds in decimal text.
     */
    private fun toSqlFormat(date: Date) = date.time.toString()

    private fun tryConvertNativeDate(value: Any?): String {
        val date = JSEnvironmentUtils.jsToJava(value, Date::class.java)
        return toSqlFormat(date = date)
    }


    /**
     * The given conditions are joined to this one with AND in argument order; this instance is
     * changed and returned.
     */
    fun addAnd(vararg conditions: JsQueryCondition) =
        apply { appendWithConditions(sign = ConditionSign.AND, queryConditions = conditions) }

    /**
     * Shorthand for an equality test with the "=" operator.
     */
    fun addAndCondition(fieldAlias: String, value: String) =
        addAndCondition(fieldAlias = fieldAlias, operator = "=", value = value)

    fun addAndCondition(fieldAlias: String, operator: String, value: Any?) =
        apply {
            // Fails fast with a message when nothing is set yet, before the value is looked up or
            // converted.
            Objects.requireNonNull(condition, "Cannot append empty condition")
            val _condition = createCondition(fieldAlias = fieldAlias, sign = operator, value = value)
            append(sign = ConditionSign.AND, valueCondition = _condition)
        }

    /**
     * Replaces any existing condition instead of combining with it.
     */
    fun addCondition(fieldAlias: String, operator: String, value: Any?) =
        apply { condition = createCondition(fieldAlias = fieldAlias, sign = operator, value = value) }

    /**
     * Same joining as addAnd, but with OR.
     */
    fun addOr(vararg conditions: JsQueryCondition) =
        apply { appendWithConditions(sign = ConditionSign.OR, queryConditions = conditions) }

    fun addOrCondition(fieldAlias: String, value: String) =
        addOrCondition(fieldAlias = fieldAlias, operator = "=", value = value)

    fun addOrCondition(fieldAlias: String, operator: String, value: Any?) =
        apply {
            Objects.requireNonNull(condition, "Cannot append empty condition")
            val _condition = createCondition(fieldAlias = fieldAlias, sign = operator, value = value)
            append(sign = ConditionSign.OR, valueCondition = _condition)
        }
}
