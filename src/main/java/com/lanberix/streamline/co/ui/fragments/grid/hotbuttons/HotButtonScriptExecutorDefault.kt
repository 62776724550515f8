/*
 * Runs a hot-button custom action against one record: it looks up the action, builds a JS
 * environment for the record, compiles any local script, checks mandatory fields for create and
 * update actions, then runs the action through CustomActionExecutor and passes the result to the
 * result handler. A mutex lets only one execution run at a time, so the shared lateinit record,
 * action and jsEnvironment fields belong to that execution. Parent field id, form id and exec-by
 * come from the setters before execution and are kept for every later call. The view locks the
 * record while the script runs.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.text.TextUtils

import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.delegates.CustomActionExecutor
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.wrapper.JSSystem
import com.lanberix.streamline.core.controller.CallLogProvider
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.json.parameters.custom.ExecBy
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.navigation.NavigationManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class HotButtonScriptExecutorDefault(
    private val actionProvider: CustomResourceProvider<CustomAction>,
    userProvider: UserProvider,
    positionsRepository: PositionsRepository,
    streamlineResourceProvider: StreamlineResourceProvider,
    coProvider: COProvider,
    recordProvider: CustomInstanceProvider,
    toastProvider: ToastProvider,
    callLogProvider: CallLogProvider,
    fieldProvider: CustomFieldProvider,
    eventBus: LanberixEventBus,
    networkManager: NetworkManager,
    deviceManager: DeviceManager,
    private val l10n: L10NProvider,
    private val jsSystemCreator: JSSystem.Creator,
    navigationManager: NavigationManager,
    viewProvider: CustomResourceProvider<CustomView>,
    private val configProvider: ConfigProvider,
    private val scriptExecutorView: ScriptExecutorView,
    private val customObject: CustomObject,
    private val openedView: CustomView,
    viewGroupId: String?,
    instancesView: CustomInstancesView
) : HotButtonScriptExecutor {
    private val logger = LoggerFactory.getLogger(RecordHotButtonsCreatorDefault::class.java)
    /**
     * Assigned at the start of each locked execution and read by the private helpers instead of
     * being passed as arguments.
     */
    private lateinit var record: CustomInstance
    private lateinit var action: CustomAction
    /**
     * Created fresh for every execution in executeScript and released on each of its exit paths.
     */
    private lateinit var jsEnvironment: JSEnvironment
    /**
     * Serializes execute, including calls launched by executeAsync, so two clicks cannot overwrite
     * record or action mid-run.
     */
    private val executionMutex = Mutex()
    private val hotButtonScriptEnvironmentCreator: HotButtonScriptEnvironmentCreator
    private val executionResultHandler: HotButtonActionExecutionResultHandler

    /**
     * These three stay null until their setters are called and are handed to the executor
     * unchanged, null included.
     */
    private var parentFieldId: Int? = null
    private var formId: Int? = null
    private var execBy: ExecBy? = null

    /**
     * The creator and handler are built from constructor parameters that are not kept as fields,
     * so they are only reachable through these two objects.
     */
    init {
        hotButtonScriptEnvironmentCreator = HotButtonScriptEnvironmentCreatorDefault(
            userProvider,
            positionsRepository,
            streamlineResourceProvider,
            coProvider,
            recordProvider,
            toastProvider,
            callLogProvider,
            fieldProvider,
            eventBus,
            networkManager,
            deviceManager,
            l10n,
            jsSystemCreator,
            scriptExecutorView,
            customObject,
            openedView,
            viewGroupId,
            instancesView
        )
        executionResultHandler = HotButtonActionExecutionResultHandlerDefault(
            l10n,
            navigationManager,
            coProvider,
            viewProvider,
            scriptExecutorView
        )
    }

    /**
     * Fire-and-forget: the coroutine runs on GlobalScope, so it is not cancelled with any screen
     * and waits on the mutex behind any running execution.
     */
    override fun executeAsync(record: CustomInstance, actionId: Int) {
        GlobalScope.launch {
            execute(record, actionId)
        }
    }

    override suspend fun execute(record: CustomInstance, actionId: Int) {
        executionMutex.withLock {
            this.record = record
            // Actions are looked up by the record's server and coID together with the clicked id.
            val action = actionProvider.getResource(record.server, record.coID, actionId)
            if (action == null) {
                logger.toError("Custom action missing server: ${record.server} coID: ${record.coID} actionId: $actionId")
                // Returning here also releases the mutex, and the record was never locked.
                return
            }
            logger.toInfo("Hot custom action clicked: ${action.alias}")
            this.action = action
            scriptExecutorView.lockRecord(record.ciID)
            executeScript()
            scriptExecutorView.unlockRecord(record.ciID)
        }
    }


    private fun executeScript() {
        jsEnvironment = createJsEnvironment()
        if (!canExecuteLocalScript()) {
            logger.toError("Script execution cancelled: local script can't executed")
            jsEnvironment.release()
            return
        }
        // An empty script counts as compiled, so only a non-empty script that fails to compile
        // stops execution.
        val isScriptCompiled = TextUtils.isEmpty(action.script) || jsEnvironment.compileFunction(action.script, false)
        // Client-only actions end here even when the local script compiled, so nothing is sent to
        // the server.
        if (!isScriptCompiled || action.clientOnly) {
            logger.toError("Script execution cancelled. Local script result: $isScriptCompiled clientOnly: ${action.clientOnly}")
            jsEnvironment.release()
            return
        }
        val needCheckMandatory = needCheckMandatoryBeforeExecute(action.alias)
        // This is true only for create or update aliases whose fields all pass; any other alias
        // goes to the server without a field check.
        val isCreateOrUpdate = needCheckMandatory && isAllMandatoryFieldsFilled()
        // For example, "sysdef_update" with one empty mandatory text field shows the
        // fill-all-fields error and skips the server call.
        if (needCheckMandatory && !isCreateOrUpdate) {
            onFoundEmptyMandatoryFields()
        } else {
            executeServerScript()
        }
        jsEnvironment.release()
    }

    private fun createJsEnvironment(): JSEnvironment {
        return hotButtonScriptEnvironmentCreator.create(record)
    }

    private fun canExecuteLocalScript(): Boolean {
        // Submit actions are refused before any script is compiled.
        return !action.isSubmit()
    }

    private fun needCheckMandatoryBeforeExecute(actionAlias: String): Boolean {
        return actionAlias == "sysdef_create" || actionAlias == "sysdef_update"
    }

    private fun isAllMandatoryFieldsFilled(): Boolean {
        return retrieveAllFields().all { isOkByMandatoryCheck(it) }
    }

    private fun retrieveAllFields() : List<CField> {
        return hotButtonScriptEnvironmentCreator.getFilledFields()
    }

    /**
     * Autonumber and non-mandatory fields always pass; reference-to-list fields must hold a
     * non-null, non-empty IntArray, and every other mandatory field must not report isEmpty.
     */
    private fun isOkByMandatoryCheck(field: CField): Boolean {
        if (field.type == CFType.AUTONUMBER || !field.isMandatory) return true

        if (field.type == CFType.REFERENCE_TO_LIST && field.valueBySpecifyType == null) {
            logger.toError("Need enter value for field: ${field.alias}")
            return false
        }
        // The cast assumes a non-null reference-to-list value is always an IntArray.
        if (field.type == CFType.REFERENCE_TO_LIST && (field.valueBySpecifyType as IntArray).isEmpty()) {
            logger.toError("Need enter value for field: ${field.alias}")
            return false
        }

        if (field.isEmpty()) {
            logger.toError("Need enter value for field: ${field.alias}")
            return false
        }

        return true
    }

    private fun onFoundEmptyMandatoryFields() {
        val errorMsg = l10n.getStringFor(R.string.ci_fill_all_fields)
        scriptExecutorView.showError(errorMsg)
    }


    private fun executeServerScript() {
        try {
            val executionResult = CustomActionExecutor(record.server)
                .withAction(action)
                .withInstance(record)
                .withParentInstance(record.parentInstance)
                .withCO(customObject.id)
                .withView(openedView.id)
                .withFieldId(parentFieldId)
                .withForm(formId)
                .withExecBy(execBy)
                .withFillParameters(record.fillParameters)
                .also {
                    if (isCO1Engine()) {
                        it.withForm(formId)
                    }
                }
                .execute(jsEnvironment)
            // A null result gets no follow-up, and the user sees nothing.
            if (executionResult != null) {
                executionResultHandler.handle(record.server, executionResult)
            }
        } catch (e: Exception) {
            logger.toError("Execute server script error: ${e.message}")
            val message = createServerExecutionErrorMessage(e)
            scriptExecutorView.showError(message)
        }
    }

    private fun isCO1Engine(): Boolean {
        // Engine versions below 2.0 count as CO1, for example 1.5 gives true and 2.0 gives false.
        return ConfigHelper.getCoEngine(configProvider) < 2.0
    }

    private fun createServerExecutionErrorMessage(e: Exception): String {
        // Only network failures wrapped in StatusException get the localized no-internet text
        // followed by the action name; other errors show their own message or a fixed fallback.
        return if (e is StatusException && NetworkHelper.isNetworkError(e)) {
            val message = l10n.getStringFor(R.string.error_co_action_no_inet)
            "$message ${action.name}"
        } else {
            e.message ?: "Execute server script error occurred"
        }
    }

    override fun setParentFieldId(fieldId: Int) {
        parentFieldId = fieldId
    }

    override fun setForm(formId: Int) {
        this.formId = formId
    }

    override fun setExecBy(execBy: ExecBy) {
        this.execBy = execBy
    }
}
