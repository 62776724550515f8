/*
 * Opens a record form for a script call. It checks the model alias and attributes, resolves the
 * model on the default host, and requires both its access script and the permission provider to
 * allow it. It then loads the record by the attributes' id or builds a new one, and writes every
 * attribute into it. After that it either shows a popup form and returns its wrapped result, or
 * blocks while navigating to the full form and returns Undefined.
 */
package com.lanberix.streamline.co_js.ui_utils

import android.text.TextUtils

import com.lanberix.streamline.R
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.action.ActionMessageType
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultMessage
import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.co_core.mapper.toRecord
import com.lanberix.streamline.co_js.wrapper.JsWrapperObject
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper
import com.lanberix.streamline.domain.js.PopupFormWrapper
import com.lanberix.streamline.navigation.NavigationHelper
import com.lanberix.streamline.utils.Generation

import java.util.NoSuchElementException

import kotlinx.coroutines.runBlocking

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Undefined

class OpenFormDelegateImpl(
    private val logger: Logger,
    private val coProvider: COProvider,
    private val instanceProvider: CustomInstanceProvider,
    private val serverProvider: MultiServerProvider,
    private val deviceManager: DeviceManager,
    private val configProvider: ConfigProvider,
    private val toastProvider: ToastProvider,
    private val l10n: L10NProvider,
    private val permissionProvider: CustomPermissionProvider,
    private val popupFormWrapper: PopupFormWrapper?,
    private val progressDialogWrapper: JSProgressDialogWrapper,
    private val navigationHelper: NavigationHelper
) : OpenFormDelegate {

    /**
     * Prefix for this class's error log lines.
     */
    private val TAG = OpenFormDelegateImpl::class.qualifiedName

    /**
     * Called without a model, so it always throws and names the missing parameter for the script
     * author.
     */
    override fun openForm(): Any? {
        throw IllegalArgumentException("p.uiUtils.openForm: model is required parameter")

    }

    /**
     * Called with a model but no record attributes, so it always throws.
     */
    override fun openForm(modelAlias: String?): Any? {
        throw IllegalArgumentException("p.uiUtils.openForm: record is required parameter")
    }

    @Throws(InterruptedException::class)
    override fun openForm(modelAlias: String?, recordAttributes: NativeObject?, options: NativeObject?): Any? {
        // An empty attributes object is rejected here too, so the empty check in
        // updateOrAppendRecordParameters is never reached from this path.
        return if (modelAlias.isNullOrBlank() || recordAttributes == null || recordAttributes.isEmpty()) {
            throw IllegalArgumentException("p.uiUtils.openForm(modelAlias: $modelAlias, attributes: $recordAttributes, options) model or recordAttributes is blank")
        } else {
            // Prepare/find objects
            val server = serverProvider.getDefaultHost()
            // getCustomObject yields null both for an unknown alias (NoSuchElementException) and
            // an empty one, and both end in the same "model not found" error.
            val co = getCustomObject(server, modelAlias)
                ?: throw IllegalArgumentException("p.uiUtils.openForm(modelAlias: $modelAlias, attributes: $recordAttributes, options) model not found")
            // Both the model's access script and the per-server permission must pass, and either
            // failure raises the same localized privilege message.
            if (!hasAccessToCO(co)) {
                throw IllegalArgumentException(l10n.getStringFor(R.string.link_forbidden_by_privileges))
            }
            if (!permissionProvider.hasAccessPermission(server, co)) {
                throw IllegalArgumentException(l10n.getStringFor(R.string.link_forbidden_by_privileges))
            }
            // Examples: id 12 or "12" gives 12, 12.7 gives 12 because the value is truncated,
            // "abc" gives null, and a missing id gives null.
            val rid = findRecordId(recordAttributes)
            // When an id is given but no stored instance exists, a new instance is built with that
            // same id. Only a missing id gets a generated one.
            val record = rid
                ?.let { instanceProvider.getInstance(server, co.id, it, RecordParts.FULL) }
                ?: createCustomInstance(server, co.id, rid)

            // Prepare values from params to set
            updateOrAppendRecordParameters(server, co, record, recordAttributes)

            // Business logic
            if (isPopupForm(options)) {
                // Only reached when popupFormWrapper is non-null, as checked by isPopupForm.
                openPopupFormAndWaitResult(co, record, options)
            } else {
                // Blocks the calling script thread until the suspending navigation call completes.
                runBlocking {
                    navigationHelper.navigateToForm(server, record)
                }
                Undefined.instance
            }
        }
    }

    /**
     * True only when a popup wrapper exists and options.popup equals "full". For example,
     * {popup:"full"} opens the popup, while {popup:"half"} or no options opens the full form.
     */
    private fun isPopupForm(options: NativeObject?): Boolean {
        return if (popupFormWrapper == null || options == null) {
            false
        } else {
            val mode = options.get("popup")
            mode != null && mode == "full"
        }
    }

    /**
     * Hides a visible progress dialog so it does not cover the popup. It shows the dialog again
     * only if it was visible before and the popup returned a CustomActionExecutionResult.
     */
    private fun openPopupFormAndWaitResult(
        co: CustomObject,
        record: CustomInstance,
        options: NativeObject?
    ): Any? {
        // Business logic
        val isProgressDialogNeedToBeShown = progressDialogWrapper.isProgressDialogShowing
        if (isProgressDialogNeedToBeShown) progressDialogWrapper.hideProgressDialog()
        val message = findMessage(options)
        if (message != null) showMessage(message)
        // Any other popup result, or null, is returned to the script as Undefined.
        val result = popupFormWrapper?.open(record.toRecord(co)) as? CustomActionExecutionResult
        if (isProgressDialogNeedToBeShown && result != null) {
            progressDialogWrapper.showProgressDialog()
        }
        return result?.let { JsWrapperObject(it) } ?: Undefined.instance
    }

    private fun getCustomObject(server: String, alias: String): CustomObject? {
        return if (TextUtils.isEmpty(alias)) {
            null
        } else {
            try {
                coProvider.getCustomBy(alias, server)
            } catch (e: NoSuchElementException) {
                null
            }
        }
    }

    /**
     * Evaluates the model's accessScript in a JS environment built for that model and its server;
     * the boolean result decides access.
     */
    private fun hasAccessToCO(customObject: CustomObject): Boolean {
        val jsEnvironment = JSEnvironmentHelper.makeForCO(customObject.server, customObject)
        return JSEnvironmentHelper.compileScriptSafe(jsEnvironment, customObject.accessScript)
    }

    /**
     * The id is read as text and parsed as a double before being truncated to Int, so numeric and
     * string ids are handled alike.
     */
    private fun findRecordId(recordAttributes: NativeObject) =
        try {
            recordAttributes["id"]?.toString()?.toDoubleOrNull()?.toInt()
        } catch (e: NumberFormatException) {
            logger.toError("$TAG.findRecordId error: ${e.message}")
            null
        }

    /**
     * The timestamp comes from the device manager's current real date, and the instance starts
     * with no field values and status NOT_DEFINED.
     */
    private fun createCustomInstance(server: String, coId: Int, ciId: Int?): CustomInstance {
        return CustomInstance(
            server,
            coId,
            ciId ?: Generation.newCustomInstanceID(configProvider),
            deviceManager.getCurrentRealDate().time,
            emptyList(),
            InstanceStatuses.NOT_DEFINED
        ).apply {
            // Marked false on every instance built here.
            isInserted = false
        }
    }

    private fun updateOrAppendRecordParameters(
        server: String,
        co: CustomObject,
        instance: CustomInstance,
        recordAttributes: NativeObject
    ) {
        // Each attribute key is cast to String, so a non-string key throws ClassCastException. The
        // id attribute is passed through like any other field.
        if (recordAttributes.isEmpty()) return
        val params = recordAttributes.map {
            val alias = it.key as String
            val value = it.value
            AliasValuePair(alias, value)
        }
        COFieldHelper.updateDynamics(server, co, params, instance)
    }

    /**
     * Any non-null message option is turned into text with toString. A failure is logged and
     * treated as no message.
     */
    private fun findMessage(options: NativeObject?): CustomActionResultMessage? {
        val messageStr = try {
            options?.get("message")?.toString()
        } catch (e: Exception) {
            logger.toError("$TAG.findMessage error: ${e.message}")
            null
        }
        // The message is always typed INFO here, so showMessage goes to its info branch for
        // messages coming from options.
        return messageStr?.let {
            CustomActionResultMessage().apply {
                it.also {
                    message = it
                    type = ActionMessageType.INFO
                }
            }
        }
    }

    /**
     * Error and warning toasts show unconditionally, while other types are shown only when the
     * message is not empty.
     */
    private fun showMessage(message: CustomActionResultMessage) {
        when (message.type) {
            ActionMessageType.ERROR -> toastProvider.showError(message.header, message.content)
            ActionMessageType.WARNING -> toastProvider.showWarning(message.header, message.content)
            else -> if (!message.isEmpty()) {
                toastProvider.showInfo(message.header, message.content)
            }
        }
    }


}
