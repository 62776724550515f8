/*
 * Builds the values a script can read about one request on a custom model: default attributes
 * taken from the equality conditions of the chosen view's filter, a reference to the parent
 * record, and a wrapped form of the current record. getAttributesFromFilter loads the view through
 * the injected view provider. If the filter holds JS, the global scripts run first and the
 * condition is simplified in the shared environment. The condition is then split on its joiners,
 * and only "alias = value" tokens are kept. The model is fetched from the provider on each call to
 * getModel, using coId and server.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomFilter
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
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

internal class JSPlasticineRequestData(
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
     * Gives null when there is no view id or the model is not found; otherwise the instance is
     * wrapped for that view.
     */
    private fun createRecordWrapper(
        instance: CustomInstance,
    ): JSCustomRecordWrapper? = viewId?.let { viewId ->
        getModel()?.let { model ->
            PlasticineRecordWrapDelegate(model, viewId).wrap(instance, context)
        }
    }

    private fun createReferenceAttribute(
        parentField: CField,
        parentInstance: CustomInstance
    ): Any? = when (parentField.type) {
        // A global reference needs both the record id and its model, so it becomes a JS object
        // with id and model; every other field type gets only the parent's record id.
        CFType.GLOBAL_REFERENCE -> {
            NativeObject().apply {
                // Sets Object's prototype and a fresh top-level scope so scripts treat it as a
                // normal object; this needs a Rhino context entered on the current thread.
                ScriptRuntime.setBuiltinProtoAndParent(
                    this,
                    ImporterTopLevel(Context.getCurrentContext()),
                    TopLevel.Builtins.Object
                )
                put("id", this, parentInstance.ciID)
                put("model", this, parentInstance.coID)
            }
        }
        else -> parentInstance.ciID
    }

    private fun getAttributesFromViewFilter(): NativeObject {
        // A missing view, or a filter with an empty condition, gives an empty object.
        val customFilter: CustomFilter = getViewFilter() ?: return NativeObject()
        val conditionContent: String = customFilter.condition?.let { condition ->
            if (CustomFilterHelper.containsJS(condition)) simplifyJS(condition) else condition
        } ?: return NativeObject()

        return NativeObject().apply {
            // Splits on the ^^, ^| and ^OR joiners, so "status=open^^type=2" gives two tokens;
            // tokens that do not parse as "alias = value" are skipped.
            conditionContent.split(Pattern.compile("\\Q^^\\E|\\Q^|\\E|\\Q^OR\\E")).forEach { condition ->
                val aliasValuePair: AliasValuePair = parseFilterToken(condition) ?: return@forEach

                // A later token with the same alias overwrites the earlier value.
                put(aliasValuePair.alias, this, aliasValuePair.value)
            }
        }
    }

    private fun getModel(): CustomObject? {
        val provider: COProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        return provider.getCustomBy(coId, server)
    }

    private fun getTokens(origin: String, pattern: String): List<String> {
        // Wrapping each match in &&& and splitting keeps the operators as their own tokens, so
        // "a=1" with "=" gives ["a", "=", "1"]; empty pieces are dropped.
        return origin.replace(pattern.toRegex(), "&&&\$0&&&").split("&&&").filterNot { it.isEmpty() }
    }

    private fun getViewFilter(): CustomFilter? {
        if (viewId == null)
            return null

        val provider: CustomResourceProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
        return try {
            (provider.getResource(server, coId, viewId) as CustomView).filter.takeUnless(::isFilterEmpty)
        } catch (exception: StatusException) {
            null
        }
    }

    private fun isFilterEmpty(filter: CustomFilter?) = filter?.condition.isNullOrEmpty()

    private fun modelAliasGetter(): String? = getModel()?.alias

    private fun parseFilterToken(token: String): AliasValuePair? {
        // Longer operators come before shorter ones that share a prefix (!= and <= before <, NOTIN
        // before IN), so the whole operator matches; "priority<=3" gives ["priority", "<=", "3"].
        val tokens: List<String> = getTokens(
            removeBraces(token),
            "\\Q^^\\E|\\Q^|\\E|\\Q^OR\\E|\\Q!=\\E|\\Q<=\\E|\\Q>=\\E|\\QENDSWITH\\E|\\QISNOTNULL\\E|\\QISNULL\\E|" +
                "\\QNOTIN\\E|\\QNOTLIKE\\E|\\QNOTON\\E|\\QSTARTSWITH\\E|\\QON\\E|\\QLIKE\\E|\\Q<\\E|\\QIN\\E|\\Q>\\E|" +
                "\\Q=\\E"
        )

        // alias, operator and value are all needed
        if (tokens.size < 3)
            return null

        // Only equality conditions supply attribute values.
        if (tokens[1] != "=")
            return null

        // Backticks and __word__ markers are removed from the alias, so "`__x__status` " becomes
        // "status"; the value is only trimmed.
        return AliasValuePair(
            tokens[0].trim().replace("`", "").replace("__[a-zA-Z]+__".toRegex(), ""),
            tokens[2].trim()
        )
    }

    private fun removeBraces(token: String): String {
        var temp: String = token

        // Loops to strip nested braces, so "{{a=1}}" becomes "a=1".
        while (temp.startsWith("{") && temp.endsWith("}")) {
            temp = temp.removeSurrounding(prefix = "{", suffix = "}")
        }

        return temp
    }

    private fun simplifyJS(js: String): String {
        // The global scripts run to the end in this environment before the condition is simplified
        // in it.
        GlobalScriptExecutorProvider.getExecutor().executeSync(JSEnvironmentMapper.toDomain(globalEnvironment))
        return CustomFilterHelper.simplifyJS(js, globalEnvironment)
    }

    fun getAttributesFromFilter(): NativeObject {
        val attributesFromViewFilter: NativeObject = getAttributesFromViewFilter()
        val parentField = parentField
        val parent = parent
        // Added after the view filter, so the parent reference overrides a filter value with the
        // same alias.
        if (parentField != null && parent != null)
            attributesFromViewFilter.put(
                parentField.alias,
                attributesFromViewFilter,
                createReferenceAttribute(parentField, parent)
            )

        return attributesFromViewFilter
    }

    @Suppress("UNUSED_PARAMETER")
    fun getAttributesFromFilter(ignored: Any?): NativeObject {
        return getAttributesFromFilter()
    }

    fun getModelAlias(): String? = modelAliasGetter()

    fun getRecord(): JSCustomRecordWrapper? = instance?.let(::createRecordWrapper)

    /**
     * Null when there is no instance, no view id or no model.
     */
    fun record(): NativeObject? = instance?.let(::createRecordWrapper)?.attributes
}
