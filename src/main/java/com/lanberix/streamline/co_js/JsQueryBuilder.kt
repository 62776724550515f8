/*
 * Query builder exposed to scripts as instance. Scripts set fields, one condition, limit, order,
 * grouping and having, then call exec, which runs either a count or a fetch of wrapped instances
 * through the provider. All settings are shared mutable state, and a limit must be set before
 * every fetch because a fetch clears everything afterwards.
 */
package com.lanberix.streamline.co_js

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
import com.lanberix.streamline.js.JSEnvironmentCore

open class JsQueryBuilder(
    private val customObject: CustomObject,
    private val server: String,
    private val ciProvider: CustomInstanceProvider,
    private val customInstanceWrapDelegate: CustomInstanceWrapDelegate
) {

    private val recordsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).recordsRepository

    private val fields = mutableListOf<String>()
    /**
     * Starts as JsQueryConditionNull and returns to it on clear, so buildConditions adds no filter
     * until a condition method runs.
     */
    var queryCondition: JsQueryCondition = JsQueryConditionNull
        private set
    var returnCount = false
        private set
    var limit: Limit? = null
        private set
    var groupBy: GroupBy? = null
        private set
    var having: Having? = null
        private set
    lateinit var exec: Any
    var orderBy: OrderByField? = null
        private set

    protected fun fieldsForSqlSelect(): String = fields.joinToString(", ")

    /**
     * Binds this builder as instance in a short-lived environment only long enough to compile the
     * exec function, then releases the environment.
     */
    init {
        val jsEnvironment = makeEnvironment().apply {
            defineExecMethod(this)
        }
        jsEnvironment.release()
    }

    /**
     * Conditions are added in the order filter, limit, order, group, having. A limit whose row
     * count is zero or below is left out, so setLimit(0) passes the check in execInternal but
     * fetches without a limit.
     */
    private fun buildConditions() = mutableListOf<ValueCondition>().also { conditions ->
        queryCondition.condition?.takeIf(conditions::add)
        limit?.takeIf { it.limit > 0 }?.run(conditions::add)
        orderBy?.run(conditions::add)
        groupBy?.run(conditions::add)
        having?.run(conditions::add)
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

    // Defines the script-side exec(), which returns a JS number when only the count is requested.
    private fun defineExecMethod(jsEnvironment: JSEnvironment) {
        // getReturnCount is the Kotlin getter of returnCount, so a count result is converted with
        // Number before it reaches the script.
        jsEnvironment.compileScript(
            """
                instance.exec = function(args)
                {
                    var result = instance.execInternal();
                    if (instance.getReturnCount()) {
                        return Number(result);
                    }
                    
                    return result
                };
            """
        )
    }

    private fun makeEnvironment(): JSEnvironment = JSEnvironmentCore.Builder(server)
        .insertJSField("instance", this)
        .buildEnvironment()

    /**
     * Each condition method replaces the stored condition with a fresh one, so earlier
     * addCondition calls are dropped rather than combined.
     */
    fun addAnd(vararg conditions: JsQueryCondition) = JsQueryCondition(customObject).run {
        queryCondition = this
        addAnd(*conditions)
    }

    fun addCondition(fieldName: String, value: Any) = addCondition(fieldName, "=", value)

    fun addCondition(fieldName: String, operator: String, value: Any?) =
        JsQueryCondition(customObject).run {
            queryCondition = this
            addCondition(fieldName, operator, value)
        }

    fun addOr(vararg conditions: JsQueryCondition) = JsQueryCondition(customObject).run {
        queryCondition = this
        addOr(*conditions)
    }

    /**
     * A missing limit throws even for counts; the count path keeps all settings, while the fetch
     * path clears them after loading and before wrapping.
     */
    fun execInternal(): Any = if (limit == null) throw IllegalArgumentException(
        "The Limit parameter is missing in queryBuilder"
    ) else if (returnCount)
        ciProvider.getCountByConditions(server, customObject.id, buildConditions())
    else
        ciProvider.getAllInstancesByConditions(server, customObject.id, buildConditions(), RecordParts())
            .also { clear() }
            .let { found -> customInstanceWrapDelegate.wrap(found) }

    /**
     * Appends names, so repeated calls accumulate until a fetch clears them; returns this for
     * chaining.
     */
    fun getFields(names: Array<String>) = apply {
        fields.addAll(names)
    }


    /**
     * Builds the SQL text from the same conditions without running it or clearing any state.
     */
    fun getSQLQuery(): String =
        recordsRepository.getAllByConditionsSqlRequestString(customObject.id, server, buildConditions(), RecordParts())

    fun getRecCount() {
        returnCount = true
    }

    fun groupBy(fieldName: String) {
        groupBy = GroupBy(0, fieldName)
    }

    fun having(fieldName: String, operator: String, value: Any) {
        having = Having(0, fieldName, operator, value)
    }

    /**
     * Throws NoSuchElementException when no field has this alias; the last OrderByField argument
     * is true only for asc in any letter case.
     */
    fun orderBy(fieldName: String, order: String) {
        customObject.makeFieldsList().apply {
            first { it.alias == fieldName }.run {
                OrderByField(
                    0,
                    fieldName,
                    type.toDomain(),
                    "asc".equals(order, true)
                )?.also { orderBy = it }
            }
        }
    }

    /**
     * Offset defaults to 0.
     */
    fun setLimit(rowCount: Int) {
        setLimit(rowCount, 0)
    }

    fun setLimit(rowCount: Int, offset: Int) {
        limit = Limit(0, rowCount, offset)
    }

    fun setReturnCount(returnCount: Boolean) {
        this.returnCount = returnCount
    }
}
