/*
 * Builds and runs a query over the records of one custom object for script code: chained builder
 * calls only record search objects, field choices, flags, ordering, limit and update pairs, and
 * nothing touches storage until raw() or run() is called. Both turn that state into a list of
 * ValueCondition via getSearchConditions and pass it to the injected CustomInstanceProvider. run()
 * performs exactly one action, chosen by the first flag set in the order count, delete, update,
 * first. Update values are checked as soon as update() is called, and their errors are collected
 * into text that run() throws instead of writing.
 */
package com.lanberix.streamline.co_js.wrapper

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
import com.lanberix.streamline.co_js.JSEnvironmentUtils
import com.lanberix.streamline.co_js.PlasticineRecordWrapDelegate
import com.lanberix.streamline.co_js.SearchQueryRuleConverter
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.ComplexCondition
import com.lanberix.streamline.domain.entity.ConditionSign
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.util.DateUtils
import com.lanberix.streamline.utils.Converter
import java.text.SimpleDateFormat
import java.util.Locale
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

class JSPlasticineQuery(
    private val customObject: CustomObject,
    private val context: JSCustomContext?,
    searchArgs: NativeObject
) {
    private val logger: Logger = LoggerFactory.getLogger(JSPlasticineQuery::class.java)
    private val TAG = JSPlasticineQuery::class.qualifiedName
    /**
     * Null when there is no context or its view is null; getRecords then returns no records,
     * because createRecordWrapper drops each one.
     */
    private val viewWrapper: JSCustomViewWrapper? = context?.view


    /**
     * Seeded with the constructor argument, so it always holds at least one search object; orFind
     * appends more, which are ORed together.
     */
    private val searchArgs: MutableList<NativeObject> = arrayListOf(searchArgs)
    private var fields: List<String> = emptyList()
    private var first = false
    private var count = false
    /**
     * A value of 0 or less adds no Limit condition unless first() was called.
     */
    private var limit = 0
    private var offset = 0
    private var delete = false
    private var orders: List<AliasValuePair> = emptyList()
    private var update = false
    private var updatePairs: List<AliasValuePair> = emptyList()
    /**
     * Holds "alias: message, " entries appended by valueCorrect; a later update() call does not
     * clear it.
     */
    private var updateException = ""


    fun orFind(searchArgs: NativeObject): JSPlasticineQuery {
        this.searchArgs.add(searchArgs)
        return this
    }

    fun first(): JSPlasticineQuery {
        first = true
        return this
    }

    fun fields(args: Array<String>): JSPlasticineQuery {
        this.fields = args.toList()
        return this
    }

    fun count(): JSPlasticineQuery {
        count = true
        return this
    }

    @JvmOverloads
    fun limit(limit: Int, offset: Int = 0): JSPlasticineQuery {
        this.limit = limit
        this.offset = offset
        return this
    }

    fun order(args: NativeObject): JSPlasticineQuery {
        // Replaces any earlier order() call; entries keep the object's iteration order, and each
        // value later decides the sort direction.
        orders = args.entries.map { AliasValuePair(it.key.toString(), it.value) }
        return this
    }

    /**
     * Returns plain objects with only the chosen fields and their dynamic values
     * (RecordParts.DYNAMICS), not record wrappers; with first() an empty result gives Undefined
     * instead of an empty array.
     */
    fun raw(): Any? {
        val searchConds = getSearchConditions()
        val instances = ciProvider.getAllInstancesByConditions(
            customObject.server,
            customObject.id,
            searchConds,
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
     * Count wins over delete, delete over update, and update over first, so chaining count() and
     * delete() only counts.
     */
    fun run(): Any? {
        return if (count)
            getCount()
        else if (delete)
            runDelete()
        else if (update) {
            // Any failed validation aborts the whole update. For example, "age: format exception,
            // " loses its last two characters and becomes "age: format exception", with double
            // quotes swapped for single quotes.
            if (updateException.isNotEmpty()) {
                // drop the trailing ", " separator
                val correctedErrorMessage =
                    updateException.substring(
                        0,
                        updateException.length - 2
                    ).replace("\"", "'")
                throw StatusException(correctedErrorMessage)
            } else
                runUpdate()
        } else if (first)
            // first() has already put a limit of 1 into the conditions, so at most one record is
            // expected here.
            getRecords().firstOrNull() ?: Undefined.instance
        else
            getRecords()
    }



    /**
     * A StatusException is logged and reported as 0, the same as a query that matches nothing.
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
     * Marks the matching records with the MassDelete operation before deleting them, so the marker
     * is written while the same conditions still match those records; the result is the value
     * ciProvider.delete returns, or 0 after a StatusException.
     */
    private fun runDelete(): Int {
        return try {
            val pairs =
                listOf(
                    AliasValuePair(
                        "__last_db_op",
                        LastDbOperation.MassDelete.value
                    )
                )
            val searchConds = getSearchConditions()
            ciProvider.update(customObject, searchConds, pairs)
            ciProvider.delete(customObject, searchConds)
        } catch (e: StatusException) {
            logger.toError("$TAG.runDelete() error: ${e.message}")
            0
        }
    }


    private fun runUpdate(): Int {
        return try {
            // The marker is appended after the user pairs; if every user pair was dropped, only
            // the marker is written.
            val lastDbOp =  AliasValuePair("__last_db_op", LastDbOperation.MassUpdate.value)
            val searchConds = getSearchConditions()
            ciProvider.update(
                customObject,
                searchConds,
                updatePairs + lastDbOp
            )
        } catch (e: StatusException) {
            logger.toError("$TAG.runUpdate() error: ${e.message}")
            0
        }
    }

    /**
     * Keys are field aliases and values come from valueBySpecifyType after dynamics have been
     * applied for this instance.
     */
    private fun getFields(instance: CustomInstance): NativeObject {
        val jsObject = NativeObject()
        getFilteredFields(instance).forEach { field ->
            jsObject.put(field.alias, jsObject, field.valueBySpecifyType)
        }
        return jsObject
    }

    private fun getFilteredFields(instance: CustomInstance): List<CField> {
        // No fields() call means every field of the object; otherwise only the listed aliases are
        // looked up.
        val fields = if (fields.isEmpty()) customObject.makeFieldsList()
        else customObject.makeFieldsListByAliases(fields)

        return fields.apply {
            // Each field is changed in place with this instance's dynamic values before the list
            // is returned.
            forEach { field -> COFieldHelper.findAndApplyDynamic(field, instance) }
        }
    }

    fun getRecords(): List<JSCustomRecordWrapper> {
        val searchConds = getSearchConditions()
        val lim = if (first) 1 else -1

        logger.toDebug("getRecords js request with limit $lim and ${searchConds.size} search condition(s)")

        // Loads full records, unlike raw(), because the wrappers are built from them.
        val instances =
            ciProvider.getAllInstancesByConditions(
                customObject.server,
                customObject.id,
                searchConds,
                RecordParts.FULL
            )

        return instances.mapNotNull { instance -> createRecordWrapper(instance) }
    }

    private fun createRecordWrapper(instance: CustomInstance): JSCustomRecordWrapper? {
        return if (viewWrapper == null) {
            logger.toError("$TAG.createRecordWrapper($instance) viewWrapper is null")
            null
        } else {
            // A new delegate is built for each record and bound to the current view's id.
            val recordWrapDelegate =
                PlasticineRecordWrapDelegate(customObject, viewWrapper.id)
            recordWrapDelegate.wrap(instance, context)
        }
    }

    /**
     * Entries with a null key are skipped. Values that fail valueCorrect are left out of
     * updatePairs. Unknown aliases are dropped without adding to updateException, so run() still
     * updates the remaining pairs.
     */
    fun update(args: NativeObject): JSPlasticineQuery {
        updatePairs = args.entries
            .mapNotNull { entry ->
                entry.key?.let {
                    val value = serializeNativeValue(entry.value)
                    if (valueCorrect(it.toString(), value))
                        AliasValuePair(it.toString(), value)
                    else null
                }
            }
        // Set even when no pair survives validation, so run() still takes the update path.
        update = true
        return this
    }

    /**
     * Returns true to keep the pair. Each failure, except an unknown alias, also appends a message
     * to updateException. Types not listed below are accepted as they are.
     */
    private fun valueCorrect(alias: String, value: String): Boolean {
        // An empty value, which is also what a null script value turns into, always passes, even
        // for an unknown alias.
        if (value.isEmpty()) return true
        val cField = customObject.getCopyCustomFieldBy(alias) ?: return false
        cField.type?.let {
            when (it) {
                CFType.BOOLEAN -> {
                    // Case-insensitive, so "TRUE" and "False" both pass.
                    if (value.lowercase() == "true" || value.lowercase() == "false") {
                        return true
                    } else {
                        updateException += "$alias: format exception, "
                        return false
                    }
                }

                CFType.INTEGER -> {
                    // Casts rely on the field type matching its class; the listener supplies both
                    // the check and the localized description used in the message.
                    val listener = ValidateIntegerListener(l10n, cField as CFInteger)
                    if (listener.isValueCorrect(value)) return true
                    updateException += "$alias: ${listener.validationDescription}, "
                    return false
                }

                CFType.FLOAT -> {
                    val listener = ValidateFloatListener(l10n, configProvider, cField as CFFloat)
                    if (listener.isValueCorrect(value)) return true
                    updateException += "$alias: ${listener.validationDescription}, "
                    return false
                }

                CFType.TEXT -> {
                    val listener = ValidateTextListener(l10n, cField as CFText)
                    if (listener.isValueCorrect(value)) return true
                    updateException += "$alias: ${listener.validationDescription}, "
                    return false
                }

                // A STRING_VALUE enum is matched by string id, any other subtype by integer id.
                // A value that matches no option is reported in updateException.
                CFType.ENUM -> {
                    if (TextUtils.isEmpty(value)) return true
                    // When the field is not an array or has no subtype or options, there is
                    // nothing to compare against, so the value is accepted.
                    val enumField = cField as? CFArray ?: return true
                    if (enumField.subType == null) return true
                    if (enumField.options.isNullOrEmpty()) return true

                    val matchedField = if (enumField.subType == CFArrayType.STRING_VALUE)
                        lookForItemByID(
                            enumField.options ?: throw java.lang.NullPointerException(), value)
                    else value.removeSuffix(".0").toIntOrNull()?.let { lookForItemByID(
                        enumField.options
                            ?: throw NullPointerException(),
                        it
                    ) }
                    if (matchedField == null) updateException += "$alias: format exception, "
                    return matchedField != null
                }
                CFType.REFERENCE -> {
                    try {
                        // Only checks that the text parses as an integer after ".0" is removed, so
                        // "12.0" passes as 12; the parsed number is not kept.
                        value.replace(".0", "").toInt()
                    } catch (e: Exception) {
                        updateException += "$alias: ${e.localizedMessage}, "
                        return false
                    }
                }
                CFType.DATETIME -> {
                    try {
                        // Passes unless DateUtils.tryParseDate throws; its result is not used.
                        DateUtils.tryParseDate(value)
                    } catch (e: Exception) {
                        updateException += "$alias: ${e.localizedMessage}, "
                        return false
                    }
                }
                else ->{
                }
            }
        }
        return true
    }

    /**
     * Turns a script value into the text stored in an update pair: null becomes empty, non-script
     * values go through Converter as a plain string or JSON, objects and arrays become JSON, and
     * any other script object is treated as a date.
     */
    private fun serializeNativeValue(value: Any?): String {
        return when (value) {
            null -> ""
            !is Scriptable -> {
                val obj = Converter.toJsonElement(value)
                if (obj.isJsonPrimitive) obj.asJsonPrimitive.asString
                else obj.toString()
            }
            else -> {
                // The date is formatted as "yyyy-MM-dd HH:mm:ss Z" with a numeric zone offset,
                // using the UK locale so digits and layout do not depend on the device locale.
                if (value !is NativeObject && value !is NativeArray) getFormatDate(value)
                else Converter.toJSON(value)
            }
        }
    }

    /**
     * Depth-first search that returns the first item whose id equals the given id. Ids are
     * compared with equals, so a String id only matches String ids and an Int id only matches Int
     * ids.
     */
    private fun lookForItemByID(list: List<CFArrayItem>?, id: Any): CFArrayItem? {
        var result: CFArrayItem? = null
        list?.let {
            for (item in it) {
                // Once a match is found, the remaining items are skipped, so an earlier item or
                // one of its nested items wins over later ones.
                if (result != null) continue
                when {
                    item.id == id -> result = item
                    // Nested items are searched only when this item's own id does not match.
                    item.body.isNotEmpty() -> result = lookForItemByID(item.body, id)
                }
            }
        }
        return result
    }
    private fun getFormatDate(value: Any): String {
        val jsDate =
            JSEnvironmentUtils.getDateFromNativeDate(customObject.server, value)
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(jsDate)
    }

    fun delete(): JSPlasticineQuery {
        delete = true
        return this
    }

    /**
     * Search conditions come first, then ordering, then at most one Limit; first() forces a limit
     * of 1 but keeps the offset, e.g. limit(10, 20).first() gives limit 1 with offset 20.
     */
    private fun getSearchConditions(): List<ValueCondition> {
        val conds = mutableListOf<ValueCondition>()
        conds.addAll(parseSearchRules(searchArgs))

        if (orders.isNotEmpty())
            conds.addAll(getOrderConditions())


        if (first) {
            conds.add(Limit(id = 0, limit = 1, offset = offset))
        } else if (limit > 0) {
            conds.add(Limit(id = 0, limit = limit, offset = offset))
        }



        return conds
    }

    private fun parseSearchRules(searchArgs: MutableList<NativeObject>): List<ValueCondition> {
        return when {
            // A single search object is converted directly, and its conditions stay as separate
            // list entries rather than being folded into one AND condition.
            searchArgs.size == 1 -> parseSearchArgs(searchArgs.first())
            else -> {
                // Search objects that yield no conditions are dropped before the OR chain is
                // built.
                val conds: List<ValueCondition> = searchArgs.mapNotNull { createSubCondition(it) }
                if (conds.isEmpty()) emptyList()
                else {
                    if (conds.size == 1)
                        listOf(conds[0])
                    else {
                        // Folds from the left, so objects A, B and C become ((A OR B) OR C) as one
                        // condition.
                        var result: ValueCondition =
                            ComplexCondition(id = 0, left = conds[0], sign = ConditionSign.OR, right = conds[1])
                        for (i in 2 until conds.size) {
                            val cond =
                                ComplexCondition(id = 0, left = result, sign = ConditionSign.OR, right = conds[i])
                            result = cond
                        }
                        listOf(result)
                    }
                }
            }
        }
    }

    /**
     * Returns null when the object yields no conditions, so it cannot become an empty side of an
     * OR.
     */
    private fun createSubCondition(searchArgs: NativeObject): ValueCondition? {
        val parseSearchArgs = parseSearchArgs(searchArgs)
        return if (parseSearchArgs.isEmpty()) null
        else createComplexAndCondition(parseSearchArgs)
    }

    private fun parseSearchArgs(searchArgs: NativeObject): List<ValueCondition> =
        SearchQueryRuleConverter.getConditions(customObject, searchArgs)

    /**
     * Callers pass a non-empty list; [a, b, c] becomes ((a AND b) AND c), and one element is
     * returned unchanged.
     */
    private fun createComplexAndCondition(conds: List<ValueCondition>): ValueCondition {
        return if (conds.size == 1)
            conds[0]
        else {
            var result: ValueCondition =
                ComplexCondition(id = 0, left = conds[0], sign = ConditionSign.AND, right = conds[1])
            for (i in 2 until conds.size) {
                val cond =
                    ComplexCondition(id = 0, left = result, sign = ConditionSign.AND, right = conds[i])
                result = cond
            }
            result
        }
    }

    private fun getOrderConditions(): List<ValueCondition> {
        val fieldsList = customObject.makeFieldsList()
        return orders.map { createOrderCondition(fieldsList, it) }
    }

    private fun createOrderCondition(allFields: List<CField>, order: AliasValuePair): ValueCondition {
        // An alias that matches no field is still used as the sort field, with type UNKNOWN.
        val cfField = allFields.firstOrNull { it.alias == order.alias }
        val fieldType = cfField?.type ?: CFType.UNKNOWN
        return OrderByField(
            id = 0,
            fieldName = order.alias,
            fieldType = fieldType.toDomain(),
            asc = "asc" == order.value
        )
    }

    /**
     * These initializers run during construction in declaration order, after the fields above;
     * only methods read them.
     */
    private val ciProvider: CustomInstanceProvider =
        DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
    private val l10n: L10NProvider =
        DependencyInjector.getInstance(L10NProviderImpl::class.java)
    private val configProvider: ConfigProvider =
        DependencyInjector.getInstance(ConfigProviderImpl::class.java)
}
