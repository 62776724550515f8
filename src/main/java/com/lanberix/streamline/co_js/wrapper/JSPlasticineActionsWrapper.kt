/*
 * Gives scripts running in a Rhino JavaScript environment a set of UI actions: showing a message,
 * going back, opening a model's view and opening a record form. showMessage acts at once by
 * running an alert script in the shared JSEnvironment. The navigation calls instead build a
 * CustomActionExecutionResult and store it in executionResult, which the host reads after the
 * script finishes. Models, views, records and the server are looked up on every call through
 * providers taken from DependencyInjector, always against the default server. The same environment
 * also evaluates view condition and visibility scripts when a view has to be picked automatically.
 */
package com.lanberix.streamline.co_js.wrapper

import android.text.TextUtils

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.AliasValuePair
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
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.Generation

import java.util.NoSuchElementException

import kotlin.math.ceil
import kotlin.math.floor

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class JSPlasticineActionsWrapper(
    private val globalEnvironment: JSEnvironment
) {
    private val logger: Logger = LoggerFactory.getLogger(JSPlasticineActionsWrapper::class.java)
    private val TAG = this.javaClass.name



    /**
     * Holds the outcome of the latest navigation call. Every goBack, openView or openForm that
     * gets past its checks replaces it with a new object, so if a script calls several of them,
     * only the last one counts. Calls that fail validation or lookup leave the previous value in
     * place.
     */
    var executionResult: CustomActionExecutionResult? = null
        private set

    /**
     * Turns a script value into toast text. An object is built from its optional header line, its
     * list items (one per line) and its content, in that order, and its type picks the toast kind.
     * An array is stringified. A whole-number double prints without a fraction: 3.0 gives "3" and
     * 2.5 gives "2.5".
     */
    fun showMessage(msg: Any) {
        var message = ""
        var titleType = ToastType.INFO

        when (msg) {
            is NativeObject -> {
                titleType = getMessageType(msg["type"] as? CharSequence)

                if (msg["header"] is CharSequence) {
                    message += msg["header"].toString() + '\n'
                }

                if (msg["list"] is NativeArray) {
                    message += getMessageList(msg["list"] as NativeArray)
                }

                if (msg["content"] is CharSequence) {
                    message += msg["content"].toString()
                }
            }
            is NativeArray -> {
                message = Converter.stringify(msg as Scriptable)
            }
            is Double -> {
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

        // The text is handed to the script as a runtime variable rather than spliced into the
        // script source, so quotes or newlines in the message cannot break the generated call.
        globalEnvironment.changeFieldOnRuntime("showMessageArgs_", message)

        val scriptText = "alert_(showMessageArgs_, ${titleType.value})"

        globalEnvironment.compileScript(scriptText)
    }

    /**
     * A missing type gives INFO, as do "success" and "positive". Any unrecognised string, for
     * example "notice", falls through to ERROR.
     */
    private fun getMessageType(type: CharSequence?): ToastType {
        return when (type) {
            "success", "positive", "info", null -> ToastType.INFO
            "negative", "error" -> ToastType.ERROR
            "warning" -> ToastType.WARNING
            else -> ToastType.ERROR
        }
    }

    private fun getMessageList(nativeArray: NativeArray): String {
        var message = ""
        nativeArray.forEach { message += "$it\n" }
        return message
    }

    /**
     * Builds a plain BACK result with no message, unlike the overload that takes options.
     */
    fun goBack() {
        val executeResult = CustomActionExecutionResult()
        executeResult.target = CustomActionResultTarget.BACK
        this.executionResult = executeResult
    }

    /**
     * Only options.message is read here. A null options object or a missing message gives a null
     * message.
     */
    fun goBack(options: NativeObject?) {
        val executeResult = CustomActionExecutionResult()
        executeResult.target = CustomActionResultTarget.BACK
        executeResult.message = findMessage(options)
        this.executionResult = executeResult
    }

    @Throws(Throwable::class)
    fun openView(modelAlias: String?) {
        openView(modelAlias, NativeObject())
    }

    /**
     * Lets scripts pass either a view alias or an options object as the second argument. An object
     * is treated as options with no view alias. Anything else is turned into a string and used as
     * the alias.
     */
    @Throws(Throwable::class)
    fun openView(modelAlias: String?, viewAliasOrOptions: Any?) {
        if (viewAliasOrOptions is NativeObject) {
            openView(modelAlias, null, viewAliasOrOptions)
        } else {
            openView(modelAlias, viewAliasOrOptions.toString(), null)
        }
    }

    @Throws(Throwable::class)
    fun openView(
        modelAlias: String?,
        viewAlias: String?,
        options: NativeObject?
    ) {
        // A blank alias only logs an error and leaves executionResult unchanged, so the script
        // gets no exception.
        if (modelAlias.isNullOrBlank()) {
            logger.toError("$TAG.openView(modelAlias) modelAlias is blank")
            return
        }

        // The "__self" alias skips every lookup and returns to the current view. The view alias
        // and options are ignored.
        if (modelAlias == "__self") {
            val executeResult = CustomActionExecutionResult()
            executeResult.target = CustomActionResultTarget.BACK_TO_VIEW
            this.executionResult = executeResult
            return
        }

        val server = getDefaultServer()
        val co = getCustomObject(server, modelAlias)
        if (co == null) {
            logger.toError("$TAG.openView(modelAlias: $modelAlias, viewAlias) model not found")
            return
        }

        // An alias that matches no view does not fail. It falls back to the first view that passes
        // canOpenView, just as when no alias is given.
        val viewId = if (viewAlias != null) {
            getViewId(server, co.id, viewAlias)
                ?: getFirstAvailableViewId(server, co.id)
        } else {
            getFirstAvailableViewId(server, co.id)
        }

        if (viewId == null) {
            logger.toError("$TAG.openView(coId: ${co.id}, viewAlias: $viewAlias) view not found")
            // Unlike a missing model, a missing view is also shown to the user through
            // showMessage, which runs immediately.
            showMessage("View not found")
            return
        }

        val executeResult = CustomActionExecutionResult()
        executeResult.coID = co.id
        executeResult.viewID = viewId
        executeResult.target = CustomActionResultTarget.VIEW
        executeResult.message = findMessage(options)
        // Stringifying options happens last and can throw IllegalArgumentException. In that case
        // executionResult is not updated even though every lookup succeeded.
        executeResult.options = stringifyOptions(options, modelAlias)
        this.executionResult = executeResult
    }

    @Throws(StatusException::class)
    private fun getViewId(server: String, coId: Int, viewAlias: String): Int? {
        val viewProvider: CustomViewProvider =
            DependencyInjector.getInstance(CustomViewProviderImpl::class.java)

        return viewProvider.getView(server, coId, viewAlias)?.id
    }

    /**
     * Views are checked in provider order, and the first one that canOpenView accepts wins.
     * Returns null if the list is empty or no view passes.
     */
    private fun getFirstAvailableViewId(server: String, coId: Int): Int? {
        return getModelViews(server, coId).firstOrNull(::canOpenView)?.id
    }

    private fun getModelViews(
        server: String,
        coId: Int
    ): List<CustomView> {
        val viewProvider: CustomResourceProvider<CustomView> =
            DependencyInjector.getInstance(CustomViewProviderImpl::class.java)

        return viewProvider.getResources(server, coId)
    }

    /**
     * A view with no condition script is never chosen. Otherwise the condition must evaluate
     * truthy. For views other than notification panels, a non-blank visibility rule then decides
     * the result alone. In every other case the view's own isVisible flag decides.
     */
    private fun canOpenView(view: CustomView): Boolean {
        val conditionScript = view.conditionScript

        if (conditionScript.isNullOrBlank()) {
            return false
        } else if (!globalEnvironment.compileScript(conditionScript)) {
            return false
        } else if (view.type != CustomViewType.NOTIFICATION_PANEL) {
            val visibilityRule = view.visibilityRule
            if (!visibilityRule.isNullOrBlank()) {
                // visibilityRule is ignored on notification panels
                return globalEnvironment.compileScript(visibilityRule)
            }
        }

        return view.isVisible
    }

    /**
     * Null options give a null string. Any failure while stringifying is rethrown as
     * IllegalArgumentException that names the model alias, with the original error as the cause.
     */
    @Throws(Throwable::class)
    private fun stringifyOptions(
        options: NativeObject?,
        modelAlias: String?
    ): String? {
        return try {
            if (options != null) Converter.stringify(options as Scriptable) else null
        } catch (t: Throwable) {
            throw IllegalArgumentException(
                "$TAG.openView(modelAlias: $modelAlias, options) stringify options error",
                t
            )
        }
    }

    @Throws(Throwable::class)
    fun openForm(modelAlias: String?, recordAttributes: NativeObject?) {
        openForm(modelAlias, recordAttributes, null)
    }

    @Throws(Throwable::class)
    fun openForm(modelAlias: String?, recordAttributes: NativeObject?, options: NativeObject?) {
        // The attributes object must have at least one key. An empty object is rejected just like
        // a null one, with only a log entry.
        if (modelAlias.isNullOrBlank() || recordAttributes == null || recordAttributes.isEmpty()) {
            logger.toError("$TAG.openForm(modelAlias: $modelAlias, attributes: $recordAttributes, options) modelAlias or recordAttributes is blank")
            return
        }

        val server = getDefaultServer()
        val co = getCustomObject(server, modelAlias)
        if (co == null) {
            logger.toError("$TAG.openForm(modelAlias: $modelAlias, attributes, options) model not found")
            return
        }

        // Reuses the record with the given id when the provider finds one. Otherwise a new, not
        // yet inserted instance is created, keeping the script's id or generating a fresh one when
        // there is none.
        val ciId = findRecordId(recordAttributes)

        val instance = getCustomInstance(server, co.id, ciId)
            ?: createCustomInstance(server, co.id, ciId)

        val pairs = ArrayList<AliasValuePair>()
        // Every attribute, including "id", is passed on as an alias/value pair. A key that is not
        // a String fails the cast with ClassCastException.
        for (key in recordAttributes.keys) {
            pairs.add(AliasValuePair(key as String, recordAttributes[key]))
        }

        val parameters = COFieldHelper.makeCustomFillParameters(
            server,
            co,
            pairs,
            instance.ciID
        )

        // The fill parameters are set on the instance object itself, so the form opens with the
        // script's values already applied, whether the record is new or existing.
        instance.fillParameters = ArrayList(parameters)

        val executeResult = CustomActionExecutionResult()
        executeResult.coID = co.id
        executeResult.target = CustomActionResultTarget.FORM
        executeResult.instanceForRedirect = instance
        executeResult.message = findMessage(options)
        executeResult.options = stringifyOptions(options, modelAlias)
        this.executionResult = executeResult
    }

    private fun getDefaultServer(): String {
        val serverProvider: MultiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)

        return serverProvider.getDefaultHost()
    }

    /**
     * A blank alias, or a model the provider reports as missing through NoSuchElementException,
     * gives null so that callers can log and return.
     */
    private fun getCustomObject(server: String, alias: String?): CustomObject? {
        if (TextUtils.isEmpty(alias)) {
            return null
        }

        val coProvider: COProvider = DependencyInjector.getInstance(COProviderImpl::class.java)

        return try {
            coProvider.getCustomBy(alias, server)
        } catch (e: NoSuchElementException) {
            return null
        }
    }

    /**
     * The id may arrive as a number or a string. It is parsed as a double and truncated: "12.7" or
     * 12.7 gives 12. Text that is not numeric gives null, which makes openForm create a new
     * record.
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
     * Any options.message value, whatever its type, is turned into text and always tagged INFO.
     * Without one, no message object is attached.
     */
    private fun findMessage(options: NativeObject?): CustomActionResultMessage? {
        val message = try {
            options?.get("message")?.toString()
        } catch (e: Exception) {
            logger.toError("$TAG.findMessage error: ${e.message}")
            null
        }

        if (message != null) {
            val resultMessage = CustomActionResultMessage()
            resultMessage.message = message
            resultMessage.type = ActionMessageType.INFO
            return resultMessage
        }

        return null
    }

    private fun getCustomInstance(
        server: String,
        coId: Int,
        ciId: Int?
    ): CustomInstance? {
        if (ciId == null) return null

        val instanceProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)

        return instanceProvider.getInstance(server, coId, ciId, RecordParts.FULL)
    }

    /**
     * A new record starts with the device's current real time, no fill parameters and status
     * NOT_DEFINED. It is flagged as not inserted.
     */
    private fun createCustomInstance(
        server: String,
        coId: Int,
        ciId: Int?
    ): CustomInstance {
        val deviceManager: DeviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java)

        val date = deviceManager.currentRealDate.time

        val parameters: List<CustomFillParameter> = emptyList()

        val status = InstanceStatuses.NOT_DEFINED

        val configProvider: ConfigProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)

        // An id taken from the script is kept even though no record with it was found. A new id is
        // generated only when the script gave none.
        val condId = ciId ?: Generation.newCustomInstanceID(configProvider)

        val instance = CustomInstance(server, coId, condId, date, parameters, status)
        instance.setInserted(false)

        return instance
    }

}
