/*
 * Turns calls made from script code into navigation outcomes and on-screen messages. Each
 * navigation method checks its aliases, then looks up the model, view or record through injected
 * providers on the default server. On success it stores a CustomActionExecutionResult in
 * executionResult for the caller to read afterwards. Failures are logged and return early.
 * Messages take a separate route: showMessage hands text to the shared JSEnvironment and runs an
 * alert_ call there, while options objects are reduced to an info message plus a string produced
 * by Converter.stringify.
 */
package com.lanberix.streamline.co_js

import android.text.TextUtils

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.common.utils.apache.CollectionUtils
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co.utils.CONavigationHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.COPredicates
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.ActionMessageType
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultMessage
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.Generation

import kotlin.math.ceil
import kotlin.math.floor

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject

/**
 * globalEnvironment both evaluates view condition and visibility scripts and receives the
 * showMessageArgs_ field and the alert_ call, so alert_ has to be defined in that environment.
 */
class JSPlasticineActionsWrapper(private val globalEnvironment: JSEnvironment) {

    /**
     * Holds the outcome of the latest successful navigation call. Calls that fail validation or
     * lookup return early without clearing it, so a caller reusing one wrapper can still see an
     * older result.
     */
    var executionResult: CustomActionExecutionResult? = null
        private set

    private val logger: Logger = LoggerFactory.getLogger(JSPlasticineActionsWrapper::class.java)
    private val TAG: String? = JSPlasticineActionsWrapper::class.qualifiedName

    /**
     * Back navigation here carries no message or options; the overload below can add an info
     * message.
     */
    fun goBack() {
        val result = CustomActionExecutionResult()
        result.target = CustomActionResultTarget.BACK
        executionResult = result
    }

    /**
     * With null options, or options lacking "message", findMessage yields null and the result is
     * the same as from goBack().
     */
    fun goBack(options: NativeObject?) {
        val result = CustomActionExecutionResult()
        result.target = CustomActionResultTarget.BACK
        // Find if options contains field with name "message", we should display it as info
        result.message = findMessage(options)
        executionResult = result
    }

    fun openForm(modelAlias: String?, recordAttributes: NativeObject?) {
        openForm(modelAlias, recordAttributes, null)
    }

    /**
     * Both the alias and the attributes must be present; an empty attribute object such as {} is
     * rejected just like null.
     */
    fun openForm(modelAlias: String?, recordAttributes: NativeObject?, options: NativeObject?) {
        if (modelAlias.isNullOrBlank() || recordAttributes.isNullOrEmpty()) {
            logger.toError("$TAG.openForm(modelAlias: $modelAlias, attributes: $recordAttributes, options) modelAlias or recordAttributes is blank")
            return
        }
        val server = getDefaultServer()
        val model = getCustomObject(server, modelAlias)
        if (model == null) {
            logger.toError("$TAG.openForm(modelAlias: $modelAlias, attributes, options) model not found")
            return
        }
        // The record id comes from the "id" attribute. When it is absent or no stored record
        // matches, a new unsaved instance is built instead, reusing the given id or generating one
        // when there is none.
        val recordId = findRecordId(recordAttributes)
        var instance = getCustomInstance(server, model.id, recordId)
        if (instance == null) {
            instance = createCustomInstance(server, model.id, recordId)
        }
        val fillProperties:MutableList<AliasValuePair> = ArrayList()
        // Every attribute, "id" included, becomes an alias/value pair, so {id: 7, name: "A"}
        // yields pairs for "id" and "name"; keys are cast to String.
        for (key in recordAttributes.keys) {
            fillProperties.add(AliasValuePair(key as String, recordAttributes[key]))
        }
        // The list built here is assigned over the instance's existing fillParameters.
        val tempFillParams = COFieldHelper.makeCustomFillParameters(server, model, fillProperties, instance.ciID)
        instance.fillParameters = tempFillParams.toMutableList()
        val result = CustomActionExecutionResult()
        result.coID = model.id
        result.target = CustomActionResultTarget.FORM
        // The found or newly built instance is attached to the result for the redirect.
        result.setInstanceForRedirect(instance)
        // Find if options contains field with name "message", we should display it as info
        result.message = findMessage(options)
        result.options = stringifyOptions(options, modelAlias)
        executionResult = result
    }

    /**
     * NativeObject() makes Kotlin pick the (modelAlias, options) overload, so this opens the first
     * view that passes canOpenView; the empty options give no message.
     */
    fun openView(modelAlias: String?) {
        openView(modelAlias, NativeObject())
    }

    /**
     * Opens a named view without a message or options; the next overload differs only in also
     * taking those from options.
     */
    fun openView(modelAlias: String?, viewAlias: String?) {
        if (modelAlias.isNullOrBlank() || viewAlias.isNullOrBlank()) {
            logger.toError("$TAG.openView(modelAlias: $modelAlias, viewAlias: $viewAlias) modelAlias or viewAlias is blank")
            return
        }
        // If modelAlias equals to '__self' we have to hide current view and back to previous
        if (modelAlias == "__self") {
            navigateToPrevViewOrReload()
            return
        }
        val server = getDefaultServer()
        val model = getCustomObject(server, modelAlias)
        if (model == null) {
            logger.toError("$TAG.openView(modelAlias: $modelAlias, viewAlias) model not found")
            return
        }
        // A missing view is only logged here; no message is shown to the user.
        val viewID = getViewId(server, model.id, viewAlias)
        if (viewID == null) {
            logger.toError("$TAG.openView(coId: ${model.id}, viewAlias: $viewAlias) view not found")
            return
        }
        val result = CustomActionExecutionResult()
        result.coID = model.id
        result.viewID = viewID
        result.target = CustomActionResultTarget.VIEW
        executionResult = result
    }

    fun openView(modelAlias: String?, viewAlias: String?, options: NativeObject?) {
        if (modelAlias.isNullOrBlank() || viewAlias.isNullOrBlank()) {
            logger.toError("$TAG.openView(modelAlias: $modelAlias, viewAlias: $viewAlias, options) modelAlias or viewAlias is blank")
            return
        }
        // If modelAlias equals to '__self' we have to hide current view and back to previous
        if (modelAlias == "__self") {
            navigateToPrevViewOrReload()
            return
        }
        val server = getDefaultServer()
        val model = getCustomObject(server, modelAlias)
        if (model == null) {
            logger.toError("$TAG.openView(modelAlias: $modelAlias, viewAlias, options) model not found")
            return
        }
        val viewID = getViewId(server, model.id, viewAlias)
        if (viewID == null) {
            logger.toError("$TAG.openView(coId: ${model.id}, viewAlias: $viewAlias, options) view not found")
            return
        }
        val result = CustomActionExecutionResult()
        result.coID = model.id
        result.viewID = viewID
        result.target = CustomActionResultTarget.VIEW
        // Find if options contains field with name "message", we should display it as info
        result.message = findMessage(options)
        result.options = stringifyOptions(options, modelAlias)
        executionResult = result
    }

    /**
     * Without a view alias, the first openable view of the model is used, in the order the view
     * provider returns them.
     */
    fun openView(modelAlias: String?, options: NativeObject?) {
        if (modelAlias.isNullOrBlank()) {
            logger.toError("$TAG.openView(modelAlias) modelAlias is blank")
            return
        }
        // If modelAlias equals to '__self' we have to hide current view and back to previous
        if (modelAlias == "__self") {
            navigateToPrevViewOrReload()
            return
        }
        val server = getDefaultServer()
        val model = getCustomObject(server, modelAlias)
        if (model == null) {
            logger.toError("$TAG.openView(modelAlias: $modelAlias) model not found")
            return
        }
        val viewID = getFirstAvailableViewId(server, model.id)
        if (viewID == null) {
            logger.toError("$TAG.openView(coId: ${model.id}) no available views")
            // Among the navigation methods, only this failure path also shows a message to the
            // user.
            showMessage("View not found")
            return
        }
        val result = CustomActionExecutionResult()
        result.coID = model.id
        result.viewID = viewID
        result.target = CustomActionResultTarget.VIEW
        // Find if options contains field with name "message", we should display it as info
        result.message = findMessage(options)
        result.options = stringifyOptions(options, modelAlias)
        executionResult = result
    }

    /**
     * Accepts any script value and builds one string. An object is read as {type, header, list,
     * content}: the header, then each list item on its own line, then the content, so {header:
     * "H", list: ["a","b"], content: "c"} becomes "H\na\nb\nc". A header or content that is not
     * text, or a list that is not an array, is ignored.
     */
    fun showMessage(msg: Any) {
        var message: String
        var type = ToastType.INFO
        when (msg) {
            is NativeObject -> {
                type = getMessageType(msg["type"] as? CharSequence)
                val bottomTab = msg["header"] is CharSequence
                message = if (bottomTab) {
                    msg["header"].toString() + "\n"
                } else ""
                if (msg["list"] is NativeArray) {
                    message += getMessageList(msg["list"] as NativeArray)
                }
                if (msg["content"] is CharSequence) {
                    message += msg["content"]
                }
            }

            is NativeArray -> {
                message = Converter.stringify(msg)
            }

            is Double -> {
                // Whole-number doubles print without a fraction, so 3.0 shows as "3" while 2.5
                // stays "2.5".
                message = if (ceil(msg) == floor(msg)) {
                    msg.toInt().toString()
                } else {
                    msg.toString()
                }
            }

            is String -> {
                message = msg
            }

            else -> {
                message = msg.toString()
            }
        }
        // The text goes through a runtime field instead of being spliced into the script source,
        // so quotes or newlines in the message do not end up inside the alert_ call text.
        globalEnvironment.changeFieldOnRuntime("showMessageArgs_", message)
        val script = "alert_(showMessageArgs_, ${type.value})"
        globalEnvironment.compileScript(script)
    }

    /**
     * A missing type maps to INFO, as do "success" and "positive"; any unrecognised string falls
     * through to ERROR.
     */
    private fun getMessageType(type: CharSequence?): ToastType {
        return when(type) {
            "success", "positive", null, "info" -> ToastType.INFO
            "warning" -> ToastType.WARNING
            "negative", "error" -> ToastType.ERROR
            else -> ToastType.ERROR
        }
    }

    /**
     * Each element is followed by a newline, so the result ends with one too; an empty array gives
     * "".
     */
    private fun getMessageList(messageList: NativeArray): String {
        var message = ""
        for (elem in messageList) {
            message += "$elem\n"
        }
        return message
    }

    /**
     * Every lookup in this class uses the provider's default host; no call chooses its own server.
     */
    private fun getDefaultServer(): String {
        val serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
        return serverProvider.defaultHost
    }

    /**
     * TextUtils.isEmpty catches only null and "", though the public callers already reject blank
     * aliases. A NoSuchElementException from the provider is treated as "not found".
     */
    private fun getCustomObject(server: String, alias: String?): CustomObject? {
        if (TextUtils.isEmpty(alias)) {
            return null
        }
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        return try { coProvider.getCustomBy(alias, server) } catch (e: NoSuchElementException) { null }
    }

    /**
     * CollectionUtils.find returns the first view matching the alias predicate, or null when none
     * does.
     */
    private fun getViewId(server: String, coId: Int, viewAlias: String?): Int? {
        val view = CollectionUtils.find(getModelViews(server, coId), COPredicates.viewByAlias(viewAlias))
        return view?.id
    }

    private fun getFirstAvailableViewId(server: String, coId: Int): Int? {
        for (view in getModelViews(server, coId)) {
            if (canOpenView(view)) {
                return view.id
            }
        }
        return null
    }

    private fun getModelViews(server: String, coId: Int): List<CustomView> {
        val viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
        return viewProvider.getResources(server, coId)
    }

    /**
     * A view qualifies only if it has a non-blank condition script that evaluates true, so a view
     * with no condition script is never chosen. Notification panels then depend only on isVisible,
     * while other views run their visibility rule, falling back to isVisible when the rule is
     * blank.
     */
    private fun canOpenView(view: CustomView): Boolean {
        val conditionScript = view.conditionScript
        if (conditionScript.isNullOrBlank()) {
            return false
        }
        val isConditionFitsForRunScript = globalEnvironment.compileScript(conditionScript)
        if (!isConditionFitsForRunScript) {
            return false
        }
        if (view.type == CustomViewType.NOTIFICATION_PANEL) {
            return view.isVisible == true
        }
        val visibilityRule = view.visibilityRule
        if (visibilityRule.isNullOrBlank()) {
            return view.isVisible == true
        }
        val isVisibilityFits = globalEnvironment.compileScript(visibilityRule)
        return isVisibilityFits == true
    }

    /**
     * Any value under "message" is turned into text with toString and always tagged INFO; the
     * message type is never read from options. A lookup error is logged and treated as no message.
     */
    private fun findMessage(options: NativeObject?): CustomActionResultMessage? {
        var message: String? = null
        try {
            message = options?.get("message")?.toString()
        } catch (e: Exception) {
            logger.toError("$TAG.findMessage error: ${e.message}")
        }
        if (message == null) return null
        return CustomActionResultMessage().also {
            it.message = message
            it.type = ActionMessageType.INFO
        }
    }

    /**
     * The value is parsed as a Double and then truncated, so "42.0" becomes 42 and 3.9 becomes 3;
     * text that is not numeric gives null.
     */
    private fun findRecordId(recordAttributes: NativeObject): Int? {
        return try {
            recordAttributes["id"]?.toString()?.toDoubleOrNull()?.toInt()
        } catch (e: NumberFormatException) {
            logger.toError("$TAG.findRecordId error: ${e.message}")
            null
        }
    }

    /**
     * Tries to return to the previous view first. If CONavigationHelper reports that this was not
     * possible, it jumps to the first entry of the navigation stack, and does nothing when the
     * stack is empty.
     */
    private fun navigateToPrevViewOrReload() {
        if (CONavigationHelper.navigateBackToView()) {
            return
        }
        val navigationManager = DependencyInjector.getInstance(NavigationManager::class.java)
        if (navigationManager.stack.size == 0) {
            return
        }
        val mainPage = navigationManager.stack[0]
        navigationManager.navigateTo(mainPage)
    }

    /**
     * Builds an in-memory instance stamped with the device's current real time, with no fill
     * parameters and NOT_DEFINED status; inserted = false marks it as not yet stored.
     */
    private fun createCustomInstance(server: String, coId: Int, ciId: Int?): CustomInstance {
        val deviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java)
        val time = deviceManager.currentRealDate.time
        val tempFillParams = emptyList<CustomFillParameter>()
        val status = InstanceStatuses.NOT_DEFINED
        val config = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        val instance = CustomInstance(server, coId, ciId ?: Generation.newCustomInstanceID(config), time, tempFillParams, status)
        instance.inserted = false
        return instance
    }

    /**
     * A null id means there is nothing to look up; a found record is fetched with all of its
     * parts.
     */
    private fun getCustomInstance(server: String, coId: Int, ciId: Int?): CustomInstance? {
        if (ciId == null) {
            return null
        }
        val instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        return instanceProvider.getInstance(server, coId, ciId, RecordParts.FULL)
    }

    /**
     * Null options give null. Any stringify failure is rethrown as IllegalArgumentException, so
     * unlike the other errors here it propagates to the caller instead of being logged.
     */
    private fun stringifyOptions(options: NativeObject?, modelAlias: String?): String? {
        try {
            return options?.let { Converter.stringify(it) }
        } catch (e: Throwable) {
            throw IllegalArgumentException("$TAG.openView(modelAlias: $modelAlias, options) stringify options error", e)
        }
    }
}
