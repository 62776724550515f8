/*
 * Exposes a request's context to scripts run in the Rhino JavaScript engine: the model alias, the
 * current record wrapped for a view, and default attribute values taken from the view's filter.
 * Models and views are fetched from providers through the dependency injector on every call, with
 * nothing cached. The filter condition is split into clauses, and each clause into alias, operator
 * and value. Only equality clauses become attributes, and the parent reference is added after
 * them.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.PlasticineRecordWrapDelegate
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.js.JSEnvironmentMapper
import org.mozilla.javascript.Context
import org.mozilla.javascript.ImporterTopLevel
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.TopLevel
import java.util.regex.Pattern

class JSPlasticineRequestData(
    private val server: String,
    private val coId: Int,
    private val viewId: Int?,
    private val parentField: CField?,
    private val instance: CustomInstance?,
    private val parent: CustomInstance?,
    private val context: JSCustomContext?,
    val ui_params: NativeObject?,
    private val globalEnvironment: JSEnvironment
) {

    /**
     * Recomputed on every read, and null when the provider returns no model for coId on this
     * server.
     */
    val modelAlias: String?
        get() = modelAliasGetter()

    /**
     * Null when there is no instance, no viewId or no model; otherwise the instance is wrapped for
     * this view.
     */
    fun getRecord(): JSCustomRecordWrapper? {
        instance?.let {
            return createRecordWrapper(it)
        }

        return null
    }

    /**
     * Uses the same lookup as getRecord, but returns only the wrapper's attribute object.
     */
    fun record(): NativeObject? {
        instance?.let {
            return createRecordWrapper(it)?.getAttributes()
        }
        return null
    }

    private fun modelAliasGetter(): String? {
        return getModel()?.alias
    }

    private fun createRecordWrapper(instance: CustomInstance): JSCustomRecordWrapper? {
        if (viewId == null) return null
        return getModel()?.run {
            PlasticineRecordWrapDelegate(this, viewId).wrap(instance, context)
        }
    }

    private fun getModel(): CustomObject? {
        return DependencyInjector.getInstance(COProviderImpl::class.java).getCustomBy(coId, server)
    }

    fun getAttributesFromFilter(): NativeObject = getAttributesFromFilter(null)

    /**
     * The argument is never read. The parent reference is put after the filter attributes, so
     * under the same alias it replaces the filter's value.
     */
    fun getAttributesFromFilter(ignored: Any?): NativeObject {
        val attributesFromFilter = getAttributesFromViewFilter()

        if (parentField != null && parent != null) {
            val params = createReferenceAttribute(parentField, parent)
            attributesFromFilter.put(parentField.getAlias(), attributesFromFilter, params)
        }

        return attributesFromFilter
    }

    /**
     * A GLOBAL_REFERENCE field gets a JS object with id and model, whose prototype and parent come
     * from a new top-level scope, so scripts see an ordinary object; this needs a Rhino Context on
     * the current thread. Any other field type gets the bare ciID.
     */
    private fun createReferenceAttribute(parentField: CField, parentInstance: CustomInstance): Any {
        return when (parentField.type) {
            CFType.GLOBAL_REFERENCE -> {
                val scope = ImporterTopLevel(Context.getCurrentContext())
                NativeObject().apply {
                    ScriptRuntime.setBuiltinProtoAndParent(this, scope, TopLevel.Builtins.Object)

                    put("id", this, parentInstance.ciID)
                    put("model", this, parentInstance.coID)
                }
            }
            else -> parentInstance.ciID
        }
    }

    private fun getAttributesFromViewFilter(): NativeObject {
        val tokens = getViewFilter()
            ?.condition
            ?.let {
                val cond = if (CustomFilterHelper.containsJS(it)) {
                    simplifyJS(it)
                } else {
                    it
                }
                // Clauses are joined by ^^, ^| or ^OR, e.g. "{status=open}^ORpriority>2" yields
                // "{status=open}" and "priority>2".
                cond.split(Pattern.compile("\\Q^^\\E|\\Q^|\\E|\\Q^OR\\E"))
            }

        val attributes = NativeObject()

        // Clauses that are not equalities are dropped, and a later clause with the same alias
        // overwrites an earlier one.
        tokens?.forEach { token ->
            parseFilterToken(token)?.run {
                attributes.put(alias, attributes, value)
            }
        }

        return attributes

    }

    private fun simplifyJS(js: String): String {
        val scriptExecutor = GlobalScriptExecutorProvider.executor

        // The global executor runs synchronously first, so the JS parts of the condition are
        // simplified against whatever it sets up in this environment.
        scriptExecutor.executeSync(JSEnvironmentMapper.toDomain(globalEnvironment))

        return CustomFilterHelper.simplifyJS(js, globalEnvironment)
    }

    private fun parseFilterToken(token: String): AliasValuePair? {
        // Trace: "{status=open}" loses its braces, splits into "status", "=" and "open", and gives
        // (status, open). "priority>2" has ">" in the middle and is dropped. The value is only
        // trimmed, so any quotes stay.
        val field = removeBraces(token)

        val tokens = getTokens(field, OPERATORS)

        // an alias, the "=" operator and a value are required
        if (tokens.size < 3) return null

        if (tokens[1] != "=") return null

        // Backticks and __word__ markers are stripped, so "`__x__status`" becomes "status".
        val alias =
            tokens[0]
                .trim()
                .replace("`", "")
                .replace(FIELD_ALIAS_PATTERN.toRegex(), "")

        val value = tokens[2].trim()

        return AliasValuePair(alias, value)
    }

    // Splits the string around every operator match, keeping the operators as tokens
    private fun getTokens(origin: String, pattern: String): List<String> {
        // Each match is wrapped in MASK before splitting on MASK, so "a!=b" gives "a", "!=" and
        // "b". Empty pieces at the edges or between adjacent operators are dropped.
        return origin.replace(pattern.toRegex(), "$MASK$0$MASK")
            .split(MASK)
            .filter { it.isNotEmpty() }
    }

    private fun removeBraces(token: String): String {
        var res = token
        // Strips outer braces repeatedly, so "{{a=1}}" becomes "a=1", while a token with a brace
        // on only one side is left as it is.
        while (res.startsWith("{") && res.endsWith("}")) {
            res = res.removeSurrounding("{", "}")
        }
        return res
    }

    /**
     * Null when viewId is missing, when the provider throws StatusException, or when the filter or
     * its condition is null or empty; only StatusException is caught.
     */
    private fun getViewFilter(): CustomFilter? {
        if (viewId == null) return null
        return try {
            val customView = DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
                .getResource(
                    server,
                    coId,
                    viewId
                ) as CustomView
            val filter = customView.filter

            if (isFilterEmpty(filter)) null else filter
        } catch (e: StatusException) {
            null
        }
    }

    private fun isFilterEmpty(filter: CustomFilter?): Boolean {
        return (filter == null || filter.condition == null || filter.condition.isEmpty())
    }

    companion object {

        private const val MASK = "&&&"

        private const val FIELD_ALIAS_PATTERN = "__[a-zA-Z]+__"

        /**
         * Longer operators come before those they contain (!= and <= before =, NOTIN before IN,
         * ISNOTNULL before ISNULL), because alternation takes the first alternative that matches
         * at a position.
         */
        private const val OPERATORS_PATTERN =
            "\\Q^^\\E|\\Q^|\\E|\\Q^OR\\E|\\Q!=\\E|\\Q<=\\E|\\Q>=\\E|\\QENDSWITH\\E|\\QISNOTNULL\\E|\\QISNULL\\E|\\QNOTIN\\E|\\QNOTLIKE\\E|\\QNOTON\\E|\\QSTARTSWITH\\E|\\QON\\E|\\QLIKE\\E|\\Q<\\E|\\QIN\\E|\\Q>\\E|\\Q=\\E"

        private val OPERATORS: String = OPERATORS_PATTERN
    }

}
