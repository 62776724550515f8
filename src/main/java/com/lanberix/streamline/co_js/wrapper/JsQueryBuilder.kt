/*
 * Collects query settings from JavaScript and runs them against the records of one custom object
 * on one server. The init block exposes the builder to a script environment as "instance" and
 * compiles a script that assigns exec, a JS function that calls execInternal. The setters record
 * conditions, a limit, and optional ordering, grouping or having. buildConditions turns these into
 * one list of ValueCondition, which both getSQLQuery and execInternal send on. After a records
 * query, clear resets all settings.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.mapper.toDomain
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate
import com.lanberix.streamline.domain.entity.GroupBy
import com.lanberix.streamline.domain.entity.Having
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.RecordsRepository
import com.lanberix.streamline.js.JSEnvironmentCore

open class JsQueryBuilder(
    private val customObject: CustomObject,
    private val server: String,
    private val ciProvider: CustomInstanceProvider,
    private val customInstanceWrapDelegate : CustomInstanceWrapDelegate
) {

    private val fields : MutableList<String> = mutableListOf()
    private val recordsRepository: RecordsRepository
    /**
     * The compiled exec script reads this through getReturnCount to decide whether to convert the
     * result with Number.
     */
    var returnCount: Boolean = false

    /**
     * Starts as the shared JsQueryConditionNull, whose null condition adds no filter.
     */
    var queryCondition: JsQueryCondition = JsQueryConditionNull
        private set

    var limit: Limit? = null
        private set

    var groupBy: GroupBy? = null
        private set
    var having: Having? = null
        private set
    var orderBy: OrderByField? = null
        private set

    // Assigned by the script compiled in defineExecMethod
    lateinit var exec: Any


    /**
     * The environment is used only to compile the script that assigns exec, and is released right
     * after.
     */
    init {
        val environment = makeEnvironment()
        defineExecMethod(environment)
        environment.release()
        recordsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).recordsRepository
    }

    fun getFields(vararg names: String): JsQueryBuilder {
        fields.addAll(names)
        return this
    }

    /**
     * Not chainable, because it returns Unit, unlike getFields.
     */
    fun getRecCount() {
        returnCount = true
    }

    fun addCondition(fieldName: String, value: Any): JsQueryCondition {
        return addCondition(fieldName, "=", value)
    }

    /**
     * Each addCondition, addAnd or addOr call on the builder replaces the stored condition with a
     * new JsQueryCondition, so earlier ones are dropped. Further parts must be chained on the
     * returned object, which is the one stored.
     */
    fun addCondition(fieldName: String, operator: String, value: Any?): JsQueryCondition {
        queryCondition = JsQueryCondition(customObject)
        return queryCondition.addCondition(fieldName, operator, value)
    }

    fun addAnd(vararg conditions: JsQueryCondition): JsQueryCondition {
        queryCondition = JsQueryCondition(customObject)
        return queryCondition.addAnd(*conditions)
    }

    fun addOr(vararg conditions: JsQueryCondition): JsQueryCondition {
        queryCondition = JsQueryCondition(customObject)
        return queryCondition.addOr(*conditions)
    }

    /**
     * Builds the SQL text from the current settings without clearing them.
     */
    fun getSQLQuery(): String {
        return recordsRepository.getAllByConditionsSqlRequestString(customObject.id, server, buildConditions(),
            RecordParts()
        )
    }

    fun setLimit(rowCount: Int) {
        setLimit(rowCount, 0)
    }

    /**
     * Example: setLimit(10, 20) stores Limit(0, 10, 20), and setLimit(10) uses offset 0.
     */
    fun setLimit(rowCount: Int, offset: Int) {
        this.limit = Limit(0, rowCount, offset)
    }

    fun orderBy(fieldName: String, order: String) {
        // Throws NoSuchElementException if no field has this alias.
        val field = customObject.makeFieldsList().first { it.alias == fieldName }
        val type = field.type.toDomain()
        // Only "asc" in any case gives true. "ASC" gives true, while "desc" or any other text
        // gives false.
        orderBy = OrderByField(0, fieldName, type, "asc".equals(order, ignoreCase = true))
    }

    fun groupBy(fieldName: String) {
        groupBy = GroupBy(0, fieldName)
    }

    fun having(fieldName: String, operator: String, value: Any) {
        having = Having(0, fieldName, operator, value)
    }

    fun execInternal(): Any? {
        if (limit == null) {
            throw IllegalArgumentException("The Limit parameter is missing in queryBuilder")
        }
        // The count path returns before clear, so returnCount is still true when exec checks it
        // and applies Number, and all settings stay in place.
        if (returnCount) {
            return ciProvider.getCountByConditions(server, customObject.id, buildConditions())
        }
        val ci = ciProvider.getAllInstancesByConditions(server, customObject.id, buildConditions(), RecordParts())
        // Clear runs before wrapping, so the builder is reset even if wrapping throws.
        clear()
        return customInstanceWrapDelegate.wrap(ci)
    }

    protected fun fieldsForSqlSelect(): String {
        return fields.joinToString()
    }

    private fun makeEnvironment(): JSEnvironment {
        val builder = JSEnvironmentCore.Builder(server)
            .insertJSField("instance", this)
        return builder.buildEnvironment()
    }

    private fun defineExecMethod(environment: JSEnvironment) {
        val script = """instance.exec = function(args)
            {
                var result = instance.execInternal();
                if (instance.getReturnCount()) {
                    return Number(result);
                }
                
                return result
            };
            """.trimIndent()
        environment.compileScript(script)
    }

    /**
     * Builds a new list on each call, in this order: condition, limit, order, group, having.
     */
    private fun buildConditions(): MutableList<ValueCondition> {
        val conditions = mutableListOf<ValueCondition>()
        queryCondition.condition?.let { conditions.add(it) }
        limit?.let {
            // A Limit whose limit value is zero or less still passes execInternal's check but is
            // not sent.
            if (it.limit > 0) {
                conditions.add(it)
            }
        }
        orderBy?.let { conditions.add(it) }
        groupBy?.let { conditions.add(it) }
        having?.let { conditions.add(it) }

        return conditions
    }

    private fun clear() {
        fields.clear()
        queryCondition = JsQueryConditionNull
        returnCount = false
        limit = null
        groupBy = null
        having = null
        orderBy = null
    }
}
