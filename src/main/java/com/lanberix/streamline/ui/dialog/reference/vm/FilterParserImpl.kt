package com.lanberix.streamline.ui.dialog.reference.vm

import androidx.collection.SparseArrayCompat
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.JSEnvironmentUtils
import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.util.DateUtils
import java.text.ParseException
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Parses the filters from the where part.
 * @property customObject - object containing the filter.
 */
class FilterParserImpl : FilterParser {
    /** Constants: */
    private val BOOL_OPERATION_PATTERN = "\\Q^^\\E|\\Q^|\\E|\\Q^OR\\E"

    /**
     * Checked before the simple operators so that "!=", "<=", ">=", "NOTIN", "NOTLIKE" and "NOTON"
     * are not read as "=", "<", ">", "IN", "LIKE" or "ON".
     */
    private val COMPOSITE_OPERAND_PATTERN = "\\Q!=\\E|\\Q<=\\E|\\Q>=\\E|\\QENDSWITH\\E|\\QISNOTNULL\\E|\\QISNULL\\E|\\QNOTIN\\E|\\QNOTLIKE\\E|\\QNOTON\\E|\\QSTARTSWITH\\E"

    private val SIMPLE_OPERAND_PATTERN = "\\b\\QON\\E\\b|\\b\\QLIKE\\E\\b|\\Q<\\E|\\b\\QIN\\E\\b|\\Q>\\E|\\Q=\\E"

    /** Fields: */
    private lateinit var customObject: CustomObject  // Custom object instance

    /** Patterns: */
    private val boolPattern: Pattern by lazy { Pattern.compile(BOOL_OPERATION_PATTERN) }

    private val compositePattern: Pattern by lazy { Pattern.compile(COMPOSITE_OPERAND_PATTERN) }

    private val simplePattern: Pattern by lazy { Pattern.compile(SIMPLE_OPERAND_PATTERN) }

    private val bracketsPattern: Pattern by lazy { Pattern.compile("\\[.*]") }

    private val parenthesesPattern: Pattern by lazy { Pattern.compile("\\(.*\\)") }

    private val quotesPattern: Pattern by lazy { Pattern.compile("\\'.*\\'") }

    /**
     * Parses a given filter expression (where-section) into conditions.
     * @param filter - filter expression.
     * @return a list of parsed conditions.
     */
    override fun getConditions(customObject: CustomObject, filter: String): List<ValueCondition> {
        // Kept in a field for the helpers below. Each call replaces it.
        this.customObject = customObject

        return createConditions(separateExp(filter))
    }


    /**
     * Normalizes the filter expression and splits it into parts according to boolean operators.
     * @param filter - filter expression.
     * @return separated expression parts.
     */
    private fun separateExp(filter: String): List<String> {
        // Order matters: "IS NOT NULL" and "IS NULL" must collapse before " IS " becomes " = ", or
        // "x IS NULL" would turn into "x = NULL". "%" is dropped here and re-added around LIKE
        // values, and " AND " becomes "^^" so boolPattern can split on it.
        return separateExpressionOnToken(
            filter
                .replace("%".toRegex(), "")
                .replace("IS NOT NULL", "ISNOTNULL")
                .replace("IS NULL", "ISNULL")
                .replace(" IS ", " = ")
                .replace(" AND ", " ^^ ")
        )
    }

    /**
     * Splits by token and adds previous common part, and token is added as the next one.
     * @param input - filter expression.
     * @return separated expression parts.
     */
    private fun separateExpressionOnToken(input: String): List<String> {
        val m = boolPattern.matcher(input)

        //get a list of split
        val splitList = listOf(*boolPattern.split(input))

        //get a list of token
        val tokenList = ArrayList<String>()
        // Keyed by character offset in the input, so valueAt walks parts and operators in source
        // order. For "a = 1 ^^ b = 2" the keys are 0 ("a = 1 "), 6 ("^^") and 8 (" b = 2").
        val mapTokens = SparseArrayCompat<String>()

        while (m.find()) {
            tokenList.add(m.group())
        }

        //add previous common part and following token as a next item to map
        addTokenWithPositionToMap(mapTokens, input, splitList)
        addTokenWithPositionToMap(mapTokens, input, tokenList)

        //convert it to a list of strings
        val expressionsToBeReplaced = ArrayList<String>()

        val size = mapTokens.size()
        for (i in 0 until size) {
            val s = mapTokens.valueAt(i)
            expressionsToBeReplaced.add(s)
        }

        return expressionsToBeReplaced
    }

    private fun addTokenWithPositionToMap(mapTokens: SparseArrayCompat<String>, input: String, tokens: List<String>) {
        var start = 0

        for (i in tokens.indices) {
            val index = input.indexOf(tokens[i], start)
            if (index > -1) {
                mapTokens.put(index, tokens[i])
            }

            // Searching from one past the last hit makes repeated identical strings map to their
            // successive occurrences.
            start = index + 1
        }
    }

    /**
     * Construct list of conditions.
     * @param expressionsToBeReplaced - filter conditions.
     * @return list of Condition.
     */
    private fun createConditions(expressionsToBeReplaced: List<String>): List<ValueCondition> {
        val conditions = ArrayList<ValueCondition>()

        for (expression in expressionsToBeReplaced) {
            // If bool operation occurs
            if (boolPattern.matcher(expression).find()) {
                // Skip bool operation up to next get operation
                continue
            }

            // Create normal condition
            val calcToken = removeBraces(expression)

            val m = compositePattern.matcher(calcToken)

            if (m.find()) {
                // Limit 2 splits only at the first operator, so the value may itself contain
                // operator text. Empty pieces are dropped, so "xISNULL" yields just the field
                // name.
                val split = listOf(*compositePattern.split(calcToken, 2))
                    .filter { it.isNotEmpty() }
                    .map { it.trim { c -> c <= ' ' } }

                val op = m.group()
                // !=, <=, >=,
                // endsWith, startsWith,
                // isNotNull, isNull,
                // notIn, notLike, notOn
                val cond = createCondition(split, op)
                conditions.add(cond)
            } else {
                // else simple operation: on, like, <, in, >, =
                val m1 = simplePattern.matcher(calcToken)

                if (m1.find()) {
                    val split = listOf(*simplePattern.split(calcToken, 2))
                        .filter { it.isNotEmpty() }
                        .map { it.trim { c -> c <= ' ' } }
                    val op = m1.group()
                    val cond = createCondition(split, op)
                    conditions.add(cond)
                }
            }
        }

        return conditions
    }


    /**
     * Removes all surrounding braces.
     * @param token initial string.
     * @return string without surrounding braces.
     */
    private fun removeBraces(token: String): String {
        var expr = token.trim()
        // Strips nested pairs too, e.g. "{{a = 1}}" becomes "a = 1".
        while (expr.startsWith("{") && expr.endsWith("}")) {
            expr = expr.removeSurrounding("{", "}")
        }

        return expr
    }

    /**
     * Creates condition based on input values.
     * @param operands values used to build condition.
     * @param operation  - operation.
     */
    private fun createCondition(operands: List<String>, operation: String): ValueCondition {
        val fieldAlias = operands[0].lowercase(Locale.getDefault())

        return createCondition(fieldAlias, operation, parseRightValues(operands))
    }

    private fun parseRightValues(operands: List<String>): List<String> {
        // No right-hand side, as with ISNULL/ISNOTNULL, gives an empty value list.
        if (operands.size < 2) {
            return listOf()
        }

        var suspectValues = operands[1]

        val values = mutableListOf<String>()

        // One outer pair only, e.g. "(1, 2)" becomes "1, 2".
        if (suspectValues.startsWith("(") && suspectValues.endsWith(")")) {
            suspectValues = suspectValues.removeSurrounding("(", ")")
        }

        val m1 = bracketsPattern.matcher(suspectValues)
        val m2 = parenthesesPattern.matcher(suspectValues)
        val m3 = quotesPattern.matcher(suspectValues)

        // When any brackets, parentheses or quotes appear, the text is split on commas outside
        // quotes and they are all removed: "['a', 'b']" becomes ["a", "b"]. Text without them
        // stays a single value, commas included.
        if (m1.find() || m2.find() || m3.find()) {
            val split = suspectValues
                .split("\\s*,\\s*(?=(?:[^']*'[^']*')*[^']*$)".toRegex())
                .map {
                    it.replace("\\[|\\]".toRegex(), "")
                        .replace("\\(|\\)".toRegex(), "")
                        .replace("\\'|\\'".toRegex(), "")
                }
                .dropLastWhile { it.isEmpty() }
                .toList()

            values.addAll(split)
        }

        // Reached when stripping left only empty pieces, e.g. "[]"; the raw text is then kept as
        // the single value.
        if (values.isEmpty()) {
            // something wrong
            values.add(suspectValues)
        }

        return values
    }

    /**
     * Creates condition based on input values.
     * @param fieldAlias Api name of field.
     * @param operator Operation.
     * @param values Values used to build condition.
     */
    private fun createCondition(fieldAlias: String, operator: String, values: List<Any>): ValueCondition {
        val field = customObject.getCopyCustomFieldIgnoreCase(fieldAlias)

        // An unknown field throws IllegalArgumentException.
        requireNotNull(field) { "Field $fieldAlias not found" }

        return when (operator) {
            "ISNOTNULL", "ISNULL" -> {
                val isNull = operator == "ISNULL"
                NullableCondition(0, fieldAlias, isNull)
            }

            "IN", "NOTIN" -> {
                addInCondition(fieldAlias, operator, values)
            }

            "LIKE", "NOTLIKE" -> {
                // Only the first value is used; at least one must be present.
                createContainsCondition(fieldAlias, operator, values[0])
            }

            else -> {
                createAliasCondition(field, operator, values[0])
            }
        }
    }

    private fun addInCondition(fieldAlias: String, operator: String, values: List<Any>): RangeCondition {
        return RangeCondition(0, fieldAlias, values, operator == "IN")
    }

    private fun createContainsCondition(fieldAlias: String, operator: String, value: Any?): AliasCondition {
        // Wraps the value in "%" on both sides, since separateExp removed any the caller wrote:
        // "abc" becomes "%abc%".
        return AliasCondition(0, fieldAlias, operator, "%$value%")
    }

    private fun createAliasCondition(field: CField, operator: String, value: Any): AliasCondition {
        val parsedValue = parseFieldValue(field, value) ?: throw IllegalArgumentException("null value")
        return AliasCondition(0, field.alias, operator, parsedValue)
    }

    private fun parseFieldValue(cField: CField, value: Any): Any? {
        var v = value

        // DATETIME values become epoch milliseconds as a decimal string. A string that fails to
        // parse is passed on unchanged.
        if (cField.type == CFType.DATETIME && v is String) {
            v = convertDateTime(v)
        } else if (cField.type == CFType.DATETIME && v is Date) {
            v = v.toSqlFormat()
        } else if (cField.type == CFType.DATETIME && v is Long) {
            v = v.toString()
        } else if (cField.type == CFType.DATETIME) {
            if (v != null) {
                v = convertNativeDate(v)
            }
        } else if (cField.type == CFType.INTEGER && v is Number) {
            v = v.toLong()
        } else if (cField.type == CFType.INTEGER && v is String) {
            // A non-numeric string throws NumberFormatException here and for the other String
            // conversions below.
            v = v.toLong()
        } else if (cField.type == CFType.FLOAT && v is Number) {
            v = v.toDouble()
        } else if (cField.type == CFType.FLOAT && v is String) {
            v = v.toDouble()
        } else if (cField.type == CFType.REFERENCE && v is Number) {
            v = v.toLong()
        } else if (cField.type == CFType.REFERENCE && v is String) {
            v = v.toLong()
        } else if (cField.type == CFType.REFERENCE_TO_LIST && v is Number) {
            v = v.toLong()
        }

        return v
    }

    private fun convertDateTime(value: String): String {
        var result = value

        try {
            val date = DateUtils.tryParseDate(value, true)
            result = date.toSqlFormat()
        } catch (ignored: ParseException) {

        }

        return result
    }

    private fun convertNativeDate(value: Any): String {
        val date = JSEnvironmentUtils.jsToJava(value, Date::class.java)
        return date.toSqlFormat()
    }

    /**
     * This is the millisecond count as text, not a formatted date; the epoch itself gives "0".
     */
    private fun Date.toSqlFormat(): String {
        return this.time.toString()
    }
}
