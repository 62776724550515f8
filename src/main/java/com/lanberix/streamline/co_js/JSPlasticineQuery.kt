/*
 * Builds and runs a query against the records of one custom object, for JavaScript running in
 * Rhino. The chained builder methods only store state (search objects, selected fields, ordering,
 * limit and offset, and the count/delete/first/update flags) and return this. run(), raw() or
 * getRecords() later reads that state, turns it into a list of ValueCondition and calls
 * CustomInstanceProvider. When more than one search object exists, each object's conditions are
 * AND-chained and the groups are OR-joined. Update values are validated when update() is called,
 * and failures build up in updateException, which run() throws before any write. The top-level
 * functions at the end render conditions for logging.
 */
package com.lanberix.streamline.co_js

import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateFloatListener
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateIntegerListener
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateTextListener
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFArray
import com.lanberix.streamline.co_core.field.CFArrayItem
import com.lanberix.streamline.co_core.field.CFArrayType
import com.lanberix.streamline.co_core.field.CFFloat
import com.lanberix.streamline.co_core.field.CFInteger
import com.lanberix.streamline.co_core.field.CFText
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.field.LastDbOperation
import com.lanberix.streamline.co_core.mapper.toDomain
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.AssertCondition
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.Equality
import com.lanberix.streamline.domain.entity.GroupBy
import com.lanberix.streamline.domain.entity.Having
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.Nullable
import com.lanberix.streamline.domain.entity.NullableCondition
import com.lanberix.streamline.domain.entity.Order
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.Presence
import com.lanberix.streamline.domain.entity.Range
import com.lanberix.streamline.domain.entity.RangeCondition
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.RecordsRange
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.util.DateUtils
import com.lanberix.streamline.utils.Converter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

/**
 * context may be null; then viewWrapper is null, createRecordWrapper yields nothing and getRecords
 * returns an empty list, while count, delete, update and raw still reach the provider.
 */
class JSPlasticineQuery(
    private val customObject: CustomObject,
    private val context: JSCustomContext?,
    searchArgs: NativeObject
) {
    /**
     * Read once at construction, so a view set on the context later is not seen.
     */
    private val viewWrapper: JSCustomViewWrapper? = context?.view
    /**
     * In run(), count takes precedence over delete, delete over reading, and reading over update.
     */
    private var count = false
    private var delete = false
    private var first = false
    /**
     * 0 (the default) or any negative value means no Limit condition is added unless first is set.
     */
    private var limit: Int = 0
    private var offset: Int = 0
    private var update = false

    /**
     * Holds entries of the form "alias: description, " from failed validations; run() trims the
     * final ", " before throwing it.
     */
    private var updateException: String = ""
    private val logger: Logger = LoggerFactory.getLogger(JSPlasticineQuery::class.java)
    private val TAG = JSPlasticineQuery::class.qualifiedName
    private val ciProvider: CustomInstanceProvider = DependencyInjector.getInstance(
        CustomInstanceProviderImpl::class.java
    )
    private val l10n: L10NProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)
    private val configProvider: ConfigProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)

    /**
     * Starts with the constructor's search object; each orFind call appends another OR group.
     */
    private val searchArgs = mutableListOf<NativeObject>(searchArgs)
    /**
     * Empty means raw() returns every field; it does not affect getRecords.
     */
    private var fields: List<String> = listOf()
    private var orders: List<AliasValuePair> = listOf()
    /**
     * Replaced, not merged, on each update() call.
     */
    private var updatePairs: List<AliasValuePair> = listOf()

    /**
     * Left-folds the list with AND, e.g. [a, b, c] becomes ((a AND b) AND c). Callers must pass a
     * non-empty list; createSubCondition checks for that first.
     */
    private fun createComplexAndCondition(conditions: List<ValueCondition>): ValueCondition {
        if (conditions.size == 1) return conditions[0]

        var condition: ValueCondition = ComplexCondition(
            leftValue = conditions[0],
            predicate = ConditionSign.AND,
            rightValue = conditions[1]
        )
        for (i in 2 until conditions.size) {
            condition = ComplexCondition(
                leftValue = condition,
                predicate = ConditionSign.AND,
                rightValue = conditions[i]
            )
        }
        return condition
    }

    /**
     * A field alias missing from the object gets CFType.UNKNOWN. Sorting is ascending only when
     * the value equals the exact string "asc"; "ASC", "desc" or a non-string value all sort
     * descending.
     */
    private fun createOrderCondition(fields: List<CField>, order: AliasValuePair): ValueCondition {
        val type = fields.firstOrNull { it.alias == order.alias }?.type ?: CFType.UNKNOWN
        return OrderByField(
            fieldAlias = order.alias,
            fieldType = type.toDomain(),
            ascend = "asc" == order.value
        )
    }

    /**
     * Returns null and logs an error when there is no view, so getRecords drops that instance.
     */
    private fun createRecordWrapper(instance: CustomInstance): JSCustomRecordWrapper? {
        if (null == viewWrapper) {
            logger.toError("$TAG.createRecordWrapper($instance) viewWrapper is null")
            return null
        }
        return PlasticineRecordWrapDelegate(customObject, viewWrapper.id).wrap(instance, context)
    }

    private fun createSubCondition(searchArgs: NativeObject): ValueCondition? {
        val conditions = parseSearchArgs(searchArgs)
        if (conditions.isEmpty()) return null

        return createComplexAndCondition(conditions)
    }

    /**
     * Uses the full condition list, so any order and Limit conditions are passed to the count call
     * too. A StatusException is logged and reported as 0.
     */
    private fun getCount(): Int {
        return try {
            ciProvider.getCountByConditions(
                customObject.server,
                customObject.id,
                getSearchConditions()
            )
        } catch (e: StatusException) {
            logger.toError("$TAG.getCount() error: ${e.message}")
            0
        }
    }

    /**
     * Maps each selected field alias to its typed value in a fresh NativeObject that JavaScript
     * can read directly.
     */
    private fun getFields(instance: CustomInstance): NativeObject {
        val result = NativeObject()
        getFilteredFields(instance).forEach { result.put(it.alias, result, it.valueBySpecifyType) }
        return result
    }

    /**
     * Dynamic field values are applied from the instance before the values are read, so raw()
     * returns values computed for that record.
     */
    private fun getFilteredFields(instance: CustomInstance): List<CField> {
        val fields: ArrayList<CField> = if (this.fields.isEmpty())
            customObject.makeFieldsList()
        else
            customObject.makeFieldsListByAliases(this.fields)
        fields.forEach { COFieldHelper.findAndApplyDynamic(it, instance) }
        return fields
    }

    /**
     * The "Z" pattern gives a numeric UTC offset such as +0300, and Locale.UK fixes the digits and
     * format regardless of the device locale.
     */
    private fun getFormatDate(value: Any?): String {
        val date: Date = JSEnvironmentUtils.getDateFromNativeDate(customObject.server, value)
        val outDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(date)
        return outDate
    }

    /**
     * Field types are looked up in the full field list, not the fields() selection, so ordering by
     * an unselected field still gets its type.
     */
    private fun getOrderConditions(): List<ValueCondition> {
        val fields = customObject.makeFieldsList()
        return orders.map { createOrderCondition(fields, it) }
    }

    /**
     * Conditions are built in the order search rules, then orderings, then at most one Limit.
     * first overrides limit: with first() and limit(10, 5) the result is Limit(0, 1, 5).
     */
    private fun getSearchConditions(): List<ValueCondition> {
        val conditions = mutableListOf<ValueCondition>()
        conditions.addAll(parseSearchRules(searchArgs))
        if (orders.isNotEmpty()) {
            conditions.addAll(getOrderConditions())
        }
        if (first) {
            conditions.add(Limit(0, 1, offset))
        } else if (limit > 0) {
            conditions.add(Limit(0, limit, offset))
        }
        return conditions
    }

    /**
     * Depth-first search through nested item bodies; once a match is found the remaining items are
     * skipped. The comparison is plain equality, so a String "5" never matches an Int 5, which is
     * why valueCorrect converts the value first for non-string enums.
     */
    private fun lookForItemByID(list: List<CFArrayItem>, id: Any?): CFArrayItem? {
        var foundedItem: CFArrayItem? = null
        list.forEach { item: CFArrayItem ->
            if (null == foundedItem) {
                if (item.id == id) {
                    foundedItem = item
                } else if (item.body.isNotEmpty()) {
                    foundedItem = lookForItemByID(item.body, id)
                }
            }
        }
        return foundedItem
    }

    private fun parseSearchArgs(searchArgs: NativeObject): List<ValueCondition> {
        return SearchQueryRuleConverter.getConditions(customObject, searchArgs)
    }

    /**
     * A single search object is parsed as is. With several, each object's conditions become one
     * AND group, groups with no conditions are dropped, and the rest are OR-folded into one
     * condition. For example, search {a} plus orFind {b, c} gives [a OR (b AND c)]. If every group
     * is empty, the result is empty and no filter applies.
     */
    private fun parseSearchRules(searchArgs: List<NativeObject>): List<ValueCondition> {
        if (searchArgs.size == 1) return parseSearchArgs(searchArgs.first())

        val conditions = mutableListOf<ValueCondition>()
        searchArgs.forEach {
            createSubCondition(it)?.let { condition -> conditions.add(condition) }
        }
        if (conditions.isEmpty()) return listOf()
        if (conditions.size == 1) return listOf(conditions[0])

        var cond: ValueCondition = ComplexCondition(
            leftValue = conditions[0],
            predicate = ConditionSign.OR,
            rightValue = conditions[1]
        )
        for (i in 2 until conditions.size) {
            cond = ComplexCondition(
                leftValue = cond,
                predicate = ConditionSign.OR,
                rightValue = conditions[i]
            )
        }
        return listOf(cond)
    }

    /**
     * Matching records are first stamped with the mass-delete marker in __last_db_op using the
     * same conditions, and then deleted. The delete call's result is returned, or 0 after a logged
     * StatusException.
     */
    private fun runDelete(): Int {
        return try {
            val conditions = getSearchConditions()
            val flagPairs = listOf(AliasValuePair("__last_db_op", LastDbOperation.MassDelete.value))

            ciProvider.update(customObject, conditions, flagPairs)
            ciProvider.delete(customObject, conditions)
        } catch (e: StatusException) {
            logger.toError("$TAG.runDelete() error: ${e.message}")
            0
        }
    }

    /**
     * The mass-update marker is appended after the user's pairs, so every update also writes
     * __last_db_op. The result is the provider's update result, or 0 after a logged
     * StatusException.
     */
    private fun runUpdate(): Int {
        return try {
            val flagPairs = AliasValuePair("__last_db_op", LastDbOperation.MassUpdate.value)
            val pairs = updatePairs + flagPairs
            ciProvider.update(customObject, getSearchConditions(), pairs)
        } catch (e: StatusException) {
            logger.toError("$TAG.runUpdate() error: ${e.message}")
            0
        }
    }

    /**
     * Convert JS value to string view
     */
    private fun serializeNativeValue(value: Any?): String {
        // Any Scriptable other than a plain object or array (for example a JS Date) is formatted
        // as a date. Primitives give their raw string, e.g. the JS number 3 arrives as a Double
        // and becomes "3.0", which is why the enum and reference checks strip ".0".
        if (null == value) return ""

        if (value is Scriptable) {
            return when (value) {
                is NativeObject, is NativeArray -> {
                    Converter.toJSON(value)
                }
                else -> {
                    getFormatDate(value)
                }
            }
        }
        val element = Converter.toJsonElement(value)
        return if (element.isJsonPrimitive) {
            element.asJsonPrimitive.asString
        } else {
            element.toString()
        }
    }

    /**
     * An empty value is always accepted, and a field with no type is accepted. An unknown alias is
     * rejected without adding to updateException, so that pair is dropped silently. INTEGER,
     * FLOAT, TEXT and BOOLEAN set desc and fall through to the shared failure at the end, while
     * ENUM, DATETIME and REFERENCE return directly and record their own messages.
     */
    private fun valueCorrect(alias: String, value: String): Boolean {

        if (value.isEmpty()) return true

        val field: CField = customObject.getCopyCustomFieldBy(alias) ?: return false
        val rawType = field.type ?: return true
        val desc: String?
        when (rawType) {
            CFType.INTEGER -> {
                val valid = ValidateIntegerListener(l10n, field as CFInteger)
                if (valid.isValueCorrect(value)) return true
                desc = valid.getValidationDescription()
            }
            CFType.FLOAT -> {
                val valid = ValidateFloatListener(l10n, configProvider, field as CFFloat)
                if (valid.isValueCorrect(value)) return true
                desc = valid.getValidationDescription()
            }
            CFType.TEXT -> {
                val valid = ValidateTextListener(l10n, field as CFText)
                if (valid.isValueCorrect(value)) return true
                desc = valid.getValidationDescription()
            }
            CFType.BOOLEAN -> {
                // Case-insensitive, so "TRUE" and "False" pass; "1" or "yes" fail.
                if (value.lowercase() == "true" || value.lowercase() == "false") return true

                desc = "format exception"
            }
            CFType.ENUM -> {
                if (!TextUtils.isEmpty(value)) {
                    val arrayField = field as? CFArray
                    val arrayType = arrayField?.subType
                    val items = arrayField?.options
                    // A field that is not a CFArray, or has no subtype or no options, is accepted
                    // without checking.
                    if (arrayType != null && items != null && items.isNotEmpty()) {
                        val foundedItem: CFArrayItem? = if (arrayType == CFArrayType.STRING_VALUE) {
                            lookForItemByID(items, value)
                        } else {
                            // Example: "3.0" becomes 3 and is looked up as an Int; "3.5" gives
                            // null from toIntOrNull and counts as not found.
                            value.removeSuffix(".0").toIntOrNull()?.let { lookForItemByID(items, it) }
                        }
                        if (null == foundedItem) updateException += "$alias: format exception, "
                        return null != foundedItem
                    }
                }
                return true
            }
            CFType.DATETIME -> {
                try {
                    // Only whether tryParseDate throws matters; the parsed value is discarded and
                    // the original string is stored.
                    DateUtils.tryParseDate(value)
                } catch (e: Exception) {
                    desc = e.localizedMessage
                    updateException += "$alias: $desc, "
                    return false
                }
                return true
            }
            CFType.REFERENCE -> {
                try {
                    // Example: "12.0" becomes "12" and parses; "abc" throws, and the exception
                    // message goes into updateException.
                    value.replace(".0", "").toInt()
                } catch (e: Exception) {
                    desc = e.localizedMessage
                    updateException += "$alias: $desc, "
                    return false
                }
                return true
            }
            else -> return true
        }
        // Shared failure path for INTEGER, FLOAT, TEXT and BOOLEAN, using the validator's
        // description or "format exception".
        updateException += "$alias: $desc, "
        return false
    }

    fun count(): JSPlasticineQuery {
        count = true
        return this
    }

    fun delete(): JSPlasticineQuery {
        delete = true
        return this
    }

    /**
     * Only affects raw(); getRecords always loads full records.
     */
    fun fields(args: Array<String>): JSPlasticineQuery {
        fields = args.toList()
        return this
    }

    /**
     * Forces a Limit of 1 and makes run() and raw() return a single item or Undefined instead of a
     * list.
     */
    fun first(): JSPlasticineQuery {
        first = true
        return this
    }

    /**
     * Loads full records and wraps each one for the view; the debug log shows 1 for first or -1
     * otherwise, whatever limit() was set.
     */
    fun getRecords(): List<JSCustomRecordWrapper> {
        val conditions = getSearchConditions()
        logger.toDebug("getRecords js request with limit ${if(first) 1 else -1} and search condition: ${conditions.toLogString()}")
        val instances = ciProvider.getAllInstancesByConditions(
            customObject.server,
            customObject.id,
            conditions,
            RecordParts.FULL
        )
        val wrappers: MutableList<JSCustomRecordWrapper> = mutableListOf()
        instances.forEach {
            val wrapper = createRecordWrapper(it)
            if (null != wrapper) wrappers.add(wrapper)
        }
        return wrappers
    }

    /**
     * Resets any earlier offset to 0.
     */
    fun limit(limit: Int): JSPlasticineQuery {
        return limit(limit, 0)
    }

    fun limit(limit: Int, offset: Int): JSPlasticineQuery {
        this.limit = limit
        this.offset = offset
        return this
    }

    fun orFind(searchArgs: NativeObject): JSPlasticineQuery {
        this.searchArgs.add(searchArgs)
        return this
    }

    /**
     * Replaces earlier orderings. Entries keep the NativeObject's iteration order, which sets the
     * sort priority, and keys are turned into strings.
     */
    fun order(args: NativeObject): JSPlasticineQuery {
        orders = args.entries.map { (key, value) -> AliasValuePair("$key", value) }
        return this
    }

    /**
     * Loads only the dynamic record parts and returns plain JS data instead of record wrappers:
     * with first, a single object or Undefined when nothing matched; otherwise a NativeArray,
     * empty if nothing matched.
     */
    fun raw(): Any {
        val instances = ciProvider.getAllInstancesByConditions(
            customObject.server,
            customObject.id,
            getSearchConditions(),
            RecordParts.DYNAMICS
        )

        return if (first && instances.isEmpty()) {
            Undefined.instance
        } else if (first) {
            getFields(instances.first())
        } else {
            NativeArray(instances.map { getFields(it) }.toTypedArray())
        }
    }

    /**
     * With count set this only counts, even if delete or update were also requested. An update is
     * aborted with a StatusException when any validation failed. Double quotes are swapped for
     * single quotes, e.g. "age: bad, " becomes "age: bad".
     */
    @Throws(StatusException::class)
    fun run(): Any {

        if (count) return getCount()

        if (delete) return runDelete()

        if (!update) return if (first)
            getRecords().firstOrNull() ?: Undefined.instance
        else
            getRecords()

        if (updateException.isNotEmpty()) {
            val exception = updateException.substring(0, updateException.length - 2)
                .replace("\"", "'")
            throw StatusException(exception)
        }
        return runUpdate()
    }

    /**
     * Validation runs here, not in run(), so invalid pairs are dropped immediately and null keys
     * are skipped. updateException is never cleared, so messages from an earlier update() call on
     * the same query still abort run().
     */
    fun update(args: NativeObject): JSPlasticineQuery {
        val pairs = mutableListOf<AliasValuePair>()
        args.entries.forEach {
            val pair = it.key?.let { alias ->
                val value = serializeNativeValue(it.value)
                if (valueCorrect(alias.toString(), value))
                    AliasValuePair(alias.toString(), value)
                else null
            }

            if (null != pair) pairs.add(pair)
        }

        updatePairs = pairs
        update = true
        return this
    }
}

/**
 * The JVM name prevents a signature clash with the top-level toLogString(List<ValueCondition>)
 * below, since both compile to a static method taking a List. This extension only joins toString()
 * results; getRecords' debug log uses it.
 */
@JvmName("listToLogString")
private fun List<ValueCondition>.toLogString(): String = joinToString()

/**
 * Each branch leaves a quote open before its last value, and the shared append('\'') after the
 * when closes it. ComplexCondition recurses into both sides and prints "null" for a missing right
 * side.
 */
private fun toLogString(valueCondition: ValueCondition?): String {
    if (valueCondition == null) return "null"
    return buildString {
        when (valueCondition) {
            is GroupBy -> { append("GroupBy: id '").append(valueCondition.id).append("' and field '").append(valueCondition.fieldName) }
            is Having -> { append("Having: id '").append(valueCondition.id).append("', field '").append(valueCondition.fieldName).append("', operator '").append(valueCondition.operator).append("', value '").append(valueCondition.value) }
            is Limit -> { append("Limit: id '").append(valueCondition.id).append("', limit '").append(valueCondition.limit).append("', offset '").append(valueCondition.offset) }
            is Order -> { append("Order: id '").append(valueCondition.id).append("', asc '").append(valueCondition.asc).append("', isNumber '").append(valueCondition.isNumber) }
            is OrderByField -> { append("OrderByField: id '").append(valueCondition.id).append("', asc '").append(valueCondition.asc).append("', fieldName '").append(valueCondition.fieldName) }
            is RecordsRange -> { append("RecordsRange: id '").append(valueCondition.id).append("', recordsIds '").append(valueCondition.recordsIds.joinToString(",")) }
            is AliasCondition -> { append("AliasCondition: id '").append(valueCondition.id).append("', alias '").append(valueCondition.alias).append("', operator '").append(valueCondition.operator).append("', value '").append(valueCondition.value) }
            is ComplexCondition -> { append("ComplexCondition: id '").append(valueCondition.id).append("', left '").append(toLogString(valueCondition.left)).append("', right '").append(valueCondition.right?.let { toLogString(it) }) }
            is Equality -> { append("Equality: id '").append(valueCondition.id).append("', isNumber '").append(valueCondition.isNumber).append("', value '").append(valueCondition.value) }
            is Nullable -> { append("Nullable: id '").append(valueCondition.id).append("', isNull '").append(valueCondition.isNull) }
            is NullableCondition -> { append("NullableCondition: id '").append(valueCondition.id).append("', alias '").append(valueCondition.alias).append("', isNull '").append(valueCondition.isNull) }
            is Presence -> { append("Presence: id '").append(valueCondition.id).append("', allowNoValue '").append(valueCondition.allowNoValue).append("', values '").append(valueCondition.values.joinToString(",")) }
            is Range -> { append("Range: id '").append(valueCondition.id).append("', isNumber '").append(valueCondition.isNumber).append("', max '").append(valueCondition.max).append("', min '").append(valueCondition.min) }
            is RangeCondition -> { append("RangeCondition: id '").append(valueCondition.id).append("', alias '").append(valueCondition.alias).append("', contains '").append(valueCondition.contains).append("', values '").append(valueCondition.values.joinToString(",")) }
            is AssertCondition -> { append("AssertCondition: id '").append(valueCondition.id).append("', value '").append(valueCondition.value) }
        }.append('\'')
    }
}

/**
 * Writes one formatted condition per line, each followed by a newline, and returns an empty string
 * for an empty list.
 */
private fun toLogString(valueConditions: List<ValueCondition>): String = buildString {
    for (condition in valueConditions)
        append(toLogString(condition)).append('\n')
}
