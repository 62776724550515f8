/*
 * Turns search filters into a list of ValueCondition for one CustomObject, taking either
 * InstanceSearchQueryRule lists or a JavaScript object that maps field aliases to values. The key
 * "id" becomes a RecordsRange of record ids. Any other key is resolved to a copy of the object's
 * field and dispatched on the value's shape: an array becomes an IN range, an object becomes an
 * operator or between condition, the strings ISNULL/ISNOTNULL become a null check, and anything
 * else becomes equality. Every compared value is cast by parseFieldValue to suit the field type,
 * and unknown aliases throw instead of being skipped.
 */
package com.lanberix.streamline.co_js

import android.text.TextUtils
import com.lanberix.streamline.co.providers.entities.InstanceSearchQueryRule
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.Presence
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.util.DateUtils
import java.text.ParseException
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject

object SearchQueryRuleConverter {

    /**
     * Конвертировать ограничения из searchQueryRules во внутренний формат
     */
    @JvmStatic
    fun getConditions(co: CustomObject, rules: List<InstanceSearchQueryRule>): List<ValueCondition> {
        val innerRules: MutableList<ValueCondition> = ArrayList()

        for (rule in rules) {
            // The "id" key is matched case-sensitively here, and an id rule with null or no values
            // adds no condition at all.
            if ("id" == rule.key) {
                if (rule.values != null && !rule.values.isEmpty()) {
                    val instancesIds = ArrayList<Int>()
                    for (idStr in rule.values) {
                        if (!TextUtils.isEmpty(idStr)) {
                            // Every ".0" is removed, so "12.0" becomes "12" before
                            // Integer.valueOf, which throws NumberFormatException on any other
                            // non-integer text.
                            val value = idStr!!.replace(".0", "")
                            instancesIds.add(Integer.valueOf(value))
                        }
                    }
                    innerRules.add(RecordsRange(0, instancesIds))
                }
            } else {
                // Lookup here is exact by alias; an unknown alias reaches the StatusException
                // below instead of being ignored.
                val f = co.getCopyCustomFieldBy(rule.key)
                if (f != null) {
                    val fieldType = f.type
                    val values = java.util.ArrayList<String>()
                    for (value in rule.values) {
                        if (TextUtils.isEmpty(value)) {
                            continue
                        }
                        // Because && binds tighter than ||, the cast to CFArray is evaluated only
                        // when the type is ENUM; those numeric types get "5.0" normalized to "5",
                        // while others keep the text as given.
                        if (fieldType == CFType.INTEGER
                                || fieldType == CFType.PRIMARY_KEY
                                || fieldType == CFType.REFERENCE
                                || fieldType == CFType.ENUM && (f as CFArray).subType == CFArrayType.INT_VALUE) {
                            values.add(value!!.replace(".0", ""))
                        } else {
                            values.add(value!!)
                        }
                    }

                    var nullable = false
                    // Empty and null entries are left out of values but switch on nullable, so
                    // ["a", ""] yields Presence(f.id, ["a"], true).
                    if (rule.values.contains("") || rule.values.contains(null)) {
                        nullable = true
                    }
                    innerRules.add(Presence(f.id, values, nullable))
                } else {
                    throw StatusException(String.format(Locale.US, "Cannot find field by alias '%s'", rule.key))
                }
            }
        }

        return innerRules
    }




    /**
     * Конвертировать ограничения из js во внутренний формат
     */
    @JvmStatic
    fun getConditions(customObject: CustomObject, args: NativeObject): List<ValueCondition> {
        // Rhino's NativeObject implements Map, so the unchecked cast lets JS objects share the
        // map-based path below.
        @Suppress("UNCHECKED_CAST")
        val map: Map<String, Any?> = args as Map<String, Any?>

        return getConditions(customObject, map)
    }

    @JvmStatic
    fun getConditions(customObject: CustomObject, args: Map<String, Any?>): List<ValueCondition> {
        val innerRules: MutableList<ValueCondition> = ArrayList()

        // Conditions come out in the map's iteration order, and null results (from empty operator
        // objects) are dropped.
        for (arg in args.entries) {
            val cond = createCondition(customObject, arg)
            if (cond != null) {
                innerRules.add(cond)
            }
        }

        return innerRules
    }

    private fun createCondition(customObject: CustomObject, arg: Map.Entry<String, Any?>): ValueCondition? {
        val fieldAlias = arg.key

        // A Double 5.0 gives id 5 and a String "7.0" gives 7. A value of any other type, or an
        // empty string, skips this branch and is looked up as an ordinary field named "id".
        if ("id" == fieldAlias && arg.value != null && arg.value != "") {
            val instancesIds = ArrayList<Int>()
            val value = arg.value

            if (value is Double) {
                instancesIds.add(0, (arg.value as Double).toInt())
            } else if (value is Int) {
                instancesIds.add(0, arg.value as Int)
            } else if (value is String) {
                val idValStr = value.replace(".0", "")
                instancesIds.add(Integer.valueOf(idValStr))
            }

            if (instancesIds.size > 0) {
                return RecordsRange(0, instancesIds)
            }
        }

        // Unlike the rule-based overload, this lookup ignores case, and a miss throws
        // IllegalArgumentException.
        val innerField = customObject.getCopyCustomFieldIgnoreCase(fieldAlias)
                ?: throw IllegalArgumentException("Field $fieldAlias not found")

        val cond: ValueCondition?
        if (arg.value is NativeArray) {
            cond = addInCondition(innerField, "IN", arg.value)
        } else if (arg.value is NativeObject) {
            @Suppress("UNCHECKED_CAST")
            cond = createOperatorCondition(innerField, arg.value as Map<String, Any?>)
        } else if (arg.value == "ISNULL" || arg.value == "ISNOTNULL") {
            // The boolean is true for ISNULL and false for ISNOTNULL.
            cond = NullableCondition(0, innerField.alias, arg.value == "ISNULL")
        } else {
            cond = createAliasCondition(innerField, "=", arg.value)
        }
        return cond
    }

    /**
     * Dispatch depends on entry count: none gives null; two on a CFGlobalReference passes the
     * whole map as an equality value; two on any other field form a range; otherwise only the
     * first entry is used.
     */
    private fun createOperatorCondition(innerField: CField, scriptField: Map<String, *>): ValueCondition? {
        val cond: ValueCondition?
        if (scriptField.isEmpty()) {
            cond = null
        } else if (innerField is CFGlobalReference && scriptField.size == 2) {
            cond = createOperatorCondition(innerField, "=", scriptField)

        } else if (scriptField.size == 2) {
            //определяем диапазон
            cond = createBetweenCondition(innerField, scriptField)

        } else {
            val firstEntry = scriptField.entries.iterator().next()
            cond = createOperatorCondition(innerField, firstEntry.key, firstEntry.value)
        }
        return cond
    }

    /**
     * Order matters: the first entry must be > or >= and the second < or <=, so {">=": 1, "<": 10}
     * gives field >= 1 AND field < 10, while the reversed order throws.
     */
    private fun createBetweenCondition(cField: CField, scriptField: Map<String, *>): ValueCondition {
        val iterator: Iterator<*> = scriptField.entries.iterator()
        val entry1 = iterator.next() as Map.Entry<*, *>
        val entry2 = iterator.next() as Map.Entry<*, *>
        // The casts assume JS object keys arrive as strings.
        val lhsOperator = entry1.key as String
        val rhsOperator = entry2.key as String
        val lhsValue: Any?
        val rhsValue: Any?

        if (lhsOperator == ">" || lhsOperator == ">=") {
            lhsValue = entry1.value
            if (rhsOperator == "<" || rhsOperator == "<=") {
                rhsValue = entry2.value
            } else {
                throw IllegalArgumentException("undefined operator")
            }
        } else {
            throw IllegalArgumentException("undefined operator")
        }

        if (null == lhsValue || null == rhsValue)
            throw IllegalArgumentException("null value")

        val lhsCond = createAliasCondition(cField, lhsOperator, lhsValue)
        val rhsCond = createAliasCondition(cField, rhsOperator, rhsValue)

        return ComplexCondition(0, lhsCond, ConditionSign.AND, rhsCond)
    }

    /**
     * Any operator not listed is passed through verbatim as the comparison operator of an
     * AliasCondition.
     */
    private fun createOperatorCondition(f: CField, operator: String, value: Any?): ValueCondition? {
        val cond: ValueCondition?
        when (operator) {
            "NOTLIKE", "LIKE", "CONTAINS" -> {
                cond = createContainsCondition(f, operator, value)
            }
            "@~" -> cond = addInCondition(f, "IN", value)
            "NOTIN" -> cond = addInCondition(f, operator, value)
            "ENDSWITH", "STARTSWITH" -> cond = createStartsOrEndsWithCondition(f, operator, value)
            else -> cond = createAliasCondition(f, operator, value)
        }
        return cond
    }

    private fun addInCondition(f: CField, arrayOperator: String, value: Any?): RangeCondition {
        val values: List<Any>
        // Elements that parse to null are dropped via mapNotNull, and any non-list value throws.
        if (value is List<*>) {
            values = value
                    .mapNotNull { value->
                        parseFieldValue(f, value)
                    }
        } else {
            throw IllegalArgumentException("undefined type")
        }
        // The last argument is true only for "IN"; "NOTIN" yields false.
        return RangeCondition(0, f.alias, values, "IN" == arrayOperator)

    }

    /**
     * For STARTSWITH, "ab" becomes "ab%"; for ENDSWITH it becomes "%ab". Both are sent as LIKE.
     */
    private fun createStartsOrEndsWithCondition(f: CField, operator: String, value: Any?): AliasCondition {
        var rawValue: Any? = ""

        // Only the first element of a list is used; an empty list or a null value leaves "", which
        // produces a bare "%".
        if (value is List<*>) {
            if (value.firstOrNull() != null) {
                rawValue = value[0]
            }
        } else if (value != null) {
            rawValue = value
        }

        val filterValue = if ("STARTSWITH" == operator) {
            rawValue.toString() + "%"
        } else {
            "%$rawValue"
        }

        return createAliasCondition(f, "LIKE", filterValue)
    }

    private fun createContainsCondition(f: CField, operator: String, value: Any?): AliasCondition {
        // "NOTLIKE" is rewritten to the spaced "NOT LIKE", and the other two both become "LIKE".
        val realOperator = if (operator == "LIKE" || operator == "CONTAINS") "LIKE" else "NOT LIKE"
        // The value is wrapped on both sides, so "ab" becomes "%ab%".
        val filterValue = "%$value%"

        return createAliasCondition(f, realOperator, filterValue)
    }

    private fun createAliasCondition(cField: CField, operator: String, value: Any?): AliasCondition {
        // A value that is null after parsing is rejected, so equality and comparison conditions
        // never carry null.
        val fVal = parseFieldValue(cField, value) ?: throw IllegalArgumentException("null value")

        return AliasCondition(0, cField.alias, operator, fVal)
    }

    /**
     * Привести входные данные к формату, понятному бд
     */
    private fun parseFieldValue(cField: CField, value: Any?): Any? {
        // The first matching branch wins. For example, INTEGER with "42" gives 42L, FLOAT with 3
        // gives 3.0, and DATETIME with a Date gives its millisecond string. Non-numeric strings
        // for INTEGER/FLOAT throw NumberFormatException, and unmatched combinations, including
        // null, pass through unchanged.
        return when {
            cField.type == CFType.DATETIME && value is String -> convertDateTime(value)
            cField.type == CFType.DATETIME && value is Date -> value.toSqlFormat()
            cField.type == CFType.DATETIME && value is Long -> value.toString()
            cField.type == CFType.DATETIME && value != null -> tryConvertNativeDate(value)
            cField.type == CFType.INTEGER && value is Number -> value.toLong()
            cField.type == CFType.INTEGER && value is String-> value.toLong()
            cField.type == CFType.FLOAT && value is Number -> value.toDouble()
            cField.type == CFType.FLOAT && value is String -> value.toDouble()
            cField.type == CFType.REFERENCE && value is Number -> value.toLong()
            cField.type == CFType.REFERENCE_TO_LIST && value is Number -> value.toLong()
            else -> value
        }
    }

    private fun convertDateTime(value: String): String {
        return try {
            // The second argument of tryParseDate is passed as true; a successful parse is stored
            // as an epoch-millisecond string.
            DateUtils.tryParseDate(value, true).toSqlFormat()
        } catch (e: ParseException) {
            // Unparseable text is passed on as given rather than failing the query.
            value
        }

    }

    private fun tryConvertNativeDate(value: Any): String {
        // Reached for non-null DATETIME values that are not String, Date or Long, relying on the
        // JS-to-Java conversion to produce a Date.
        val converted = JSEnvironmentUtils.jsToJava(value, Date::class.java)
        return converted.toSqlFormat()
    }

    /**
     * Dates are compared as epoch milliseconds rendered in decimal, matching the Long branch in
     * parseFieldValue.
     */
    private fun Date.toSqlFormat() = time.toString()
}
