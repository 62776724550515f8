/*
 * Runs a model's scripted actions for a map view. init loads the actions for one model and server,
 * sorted by order, and stores the JS environment, view and popup listener, so it must run before
 * any execute method. Each execute method cancels a running task, picks one action whose type and
 * condition script match, and starts an ExecuteActionTask; when no action matches a feature's ids,
 * that feature's popup form opens instead. The task runs the action's local script, then the
 * server executor unless the action is client-only, and on completion routes the result to
 * messages, a URL, navigation or a popup form.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm.actions

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import com.google.gson.JsonSyntaxException
import com.lanberix.streamline.co.delegates.ActionExecutorFactory
import com.lanberix.streamline.co_core.action.ActionMessageType
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultMessage
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.co_core.mapper.toCore
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.Action
import com.lanberix.streamline.domain.entity.ActionType
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.manager.AndroidView
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.navigation.HandleUrlStrategy
import com.lanberix.streamline.navigation.NavigationHelper
import com.lanberix.streamline.ui.dialog.CoroutineAsyncTask
import com.lanberix.streamline.ui.fragments.geojsonview.vm.ViewArgs
import com.lanberix.streamline.utils.Converter
import java.net.URISyntaxException

class FeatureActionsExecutorImpl (
    private val logger: Logger,
    private val modelResourcesRepository: ModelResourcesRepository,
    private val statusProvider: ResponseStatusProvider,
    private val actionExecutorFactory: ActionExecutorFactory,
    private val handleUrlStrategy: HandleUrlStrategy,
    private val l10n: L10NProvider,
    private val navigationHelper: NavigationHelper,
): FeatureActionsExecutor {

    private val TAG: String? = FeatureActionsExecutorImpl::class.qualifiedName
    private var modelId = 0
    private lateinit var server: String
    /**
     * Backing field for jsEnvironment; the getter throws UninitializedPropertyAccessException
     * while it is null, so any execute call after release and before the next init fails there.
     */
    private var _jsEnvironment: JSEnvironment? = null
        private var jsEnvironment: JSEnvironment
            get() = _jsEnvironment ?: throw UninitializedPropertyAccessException()
            set(value) {
                _jsEnvironment = value
            }
    private var mapViewId = 0
    private var _androidView: AndroidView? = null
        private var androidView: AndroidView
            get() = _androidView ?: throw UninitializedPropertyAccessException()
            set(value) {
                _androidView = value
            }
    /**
     * Kept in ascending order, so execute(actionId) takes the lowest-order match while the other
     * execute methods re-sort to take the highest.
     */
    private var modelActions = listOf<Action>()
    private var executingAction: CoroutineAsyncTask? = null
    private var popupFormListener: PopupFormListener? = null

    override suspend fun init(jsEnvironment: JSEnvironment, viewArgs: ViewArgs, popupFormListener: PopupFormListener){
        // Clears the previous environment, URL strategy, running task and view before new
        // arguments are stored.
        release()
        this.jsEnvironment = jsEnvironment
        this@FeatureActionsExecutorImpl.popupFormListener = popupFormListener
        server = viewArgs.server
        modelId = viewArgs.coId
        mapViewId = viewArgs.mapViewId
        androidView = viewArgs.view
        modelActions = modelResourcesRepository.getActions(modelId, server).sortedBy { it.order }
        // With no actions the URL strategy is left uninitialised, but the environment and view
        // stay set, so the execute methods still work and simply find nothing.
        if (modelActions.isEmpty()) {
            logger.toDebug("$TAG execute cancelled. There are no actions for modelId: $modelId | server: $server")
            return
        }
        // The cast assumes the view's activity is an Activity and throws otherwise.
        handleUrlStrategy.init(androidView.getViewActivity() as Activity, server, null)
    }

    override suspend fun execute(ids: RecordIdsPair?) {
        // isExecuting is shared by every instance, so this may cancel only this instance's task
        // while another instance set the flag.
        if (isExecuting) {
            executingAction?.cancel()
            executingAction = null
        }
        // Highest order wins: with orders 1, 3 and 5 all valid, the action with order 5 runs; type
        // is checked before the condition script is compiled.
        val mapItemAction = modelActions.sortedByDescending { it.order }.firstOrNull { isValid(it, ActionType.MAP_ITEM, jsEnvironment) }
        if (mapItemAction == null) { //just open feature form
            ids?.let {
                logger.toInfo("Perform open form: modelId '${it.modelId}', id '${it.id}'")
                popupFormListener?.openPopupForm(it)
            }
            return
        }
        logger.toInfo("Perform execute map item: ${mapItemAction.alias}")
        startExecuteActionTask(mapItemAction)
    }

    override suspend fun execute(actionId: Int) {
        if (isExecuting) {
            executingAction?.cancel()
            executingAction = null
        }
        // Both the id and the MAP_CONTEXT_ITEM type and condition must match; otherwise nothing
        // runs and nothing is shown.
        val mapContextItemAction = modelActions.firstOrNull { it.id == actionId && isValid(it, ActionType.MAP_CONTEXT_ITEM, jsEnvironment) }
        if (mapContextItemAction != null) {
            logger.toInfo("Perform execute map context item: ${mapContextItemAction.alias}")
            startExecuteActionTask(mapContextItemAction)
        }
    }

    override suspend fun executeMapDrawAction() {
        if (isExecuting) {
            executingAction?.cancel()
            executingAction = null
        }
        val mapItemAction = modelActions
            .sortedByDescending { it.order }
            .firstOrNull { it.alias == "map_draw_mc" && jsEnvironment.compileScript(it.condition) }
        if (mapItemAction == null) { //just show message action not found
            // The error title is empty; only the localised body text is shown.
            androidView.showError("", l10n.getStringFor("action_not_found"))
            return
        }
        startExecuteActionTask(mapItemAction)
    }

    /**
     * The task takes the environment current at start, so a later init does not change a task
     * already running.
     */
    private suspend fun startExecuteActionTask(mapItemAction: Action) {
        isExecuting = true
        executingAction = ExecuteActionTask(mapItemAction.toCore(), jsEnvironment)
        executingAction?.execute()
    }

    /**
     * Type is compared first so a condition script is compiled only for actions of the requested
     * type.
     */
    private fun isValid(action: Action, type: ActionType, jsEnvironment: JSEnvironment): Boolean {
        if (action.type != type) return false
        return jsEnvironment.compileScript(action.condition)
    }

    override fun release() {
        _jsEnvironment?.release()
        _jsEnvironment = null
        handleUrlStrategy.release()
        executingAction?.cancel()
        executingAction = null
        _androidView = null
    }

    /**
     * inner so it can reach the executor's fields, factory, navigation helper and popup listener;
     * calls to release() inside resolve to the task's own private release, not the executor's.
     */
    inner class ExecuteActionTask(private val cAction: CustomAction, private val jsEnvironment: JSEnvironment): CoroutineAsyncTask(logger, statusProvider){

        private var actionExecuteResult: CustomActionExecutionResult? = null

        @Throws(StatusException::class)
        override suspend fun doInBackground() {
            // Puts the action into the script runtime as cAction and exposes it as ctx.cAction
            // before the prepared script runs.
            setCustomAction()
            val preparedScript = cAction.preparedFuncScript()
            // An empty prepared script counts as passed; otherwise the script's boolean result
            // gates the server call.
            val localScriptResult = TextUtils.isEmpty(preparedScript) || jsEnvironment.compileFunction(preparedScript, false)
            // When the script fails or the action is client-only, actionExecuteResult stays null
            // and onCompleted only cleans up.
            if (localScriptResult && !cAction.clientOnly) {
                actionExecuteResult = actionExecutorFactory
                    .create(jsEnvironment.getServer())
                    .withAction(cAction)
                    .withCO(cAction.coID)
                    .withView(mapViewId)
                    .execute(jsEnvironment)
            }
        }

        private fun setCustomAction(){
            jsEnvironment.changeFieldOnRuntime("cAction", cAction)
            jsEnvironment.compileScript("ctx." + "cAction" + " = " + "cAction" + ";")
        }

        override suspend fun onCompleted() {
            // Clears isExecuting and releases this task's environment before the result is
            // handled.
            release()
            hideFormViewProgressDialogAndReset()
            actionExecuteResult?.let {
                handleResult(it)
            }
        }

        suspend fun handleResult(executeResult: CustomActionExecutionResult) {
            val server = jsEnvironment.getServer()
            // The message is shown before the target is checked, so a result with a message and no
            // target still shows the message and stops there.
            executeResult.message?.let { showMessage(it) }
            when (executeResult.target ?: return) {
                CustomActionResultTarget.URL -> {
                    // An empty URL is reported rather than passed to the URL strategy; a malformed
                    // one surfaces as URISyntaxException and is shown as an error.
                    if (TextUtils.isEmpty(executeResult.url)) {
                        androidView.showError("Empty URL")
                        return
                    }
                    try {
                        handleUrlStrategy.onUrlReceived(executeResult.url)
                    } catch (e: URISyntaxException) {
                        androidView.showError(e.message.orEmpty())
                    }
                }
                CustomActionResultTarget.VIEW -> navigationHelper.navigateToView(server, executeResult)
                CustomActionResultTarget.FORM -> {
                    if (isPopupForm(executeResult)){
                        // A popup result without instanceForRedirect does nothing.
                        val ids = executeResult.instanceForRedirect ?: return
                        popupFormListener?.openPopupForm(ids)
                    } else {
                        // Two entries at most: the from_actions_presenter flag and, when the
                        // result names a field, target_field.
                        val args = Bundle(2).apply {
                            putBoolean("from_actions_presenter", true)
                            executeResult.field?.let {
                                putString("target_field", it)
                            }
                        }
                        navigationHelper.navigateToForm(server, executeResult, args)
                    }
                }
                CustomActionResultTarget.BACK_TO_FORM -> navigationHelper.navigateBackToForm()
                CustomActionResultTarget.BACK_TO_VIEW -> androidView.reopenView()
                CustomActionResultTarget.BACK -> androidView.navigateBack()
                CustomActionResultTarget.CORE -> navigationHelper.navigateToCore(executeResult)
                // Both targets open the activity dashboard with the same server and result.
                CustomActionResultTarget.ACTIVITY_TRACKER,
                CustomActionResultTarget.OBJECT -> navigationHelper.navigateToActivityDashboard(server, executeResult)
                CustomActionResultTarget.MAIN_MENU -> navigationHelper.navigateToCOMainMenu()
                else -> {}
            }
        }

        private fun isPopupForm(executeResult: CustomActionExecutionResult): Boolean {
            val options = executeResult.options ?: return false
            // The substring test skips JSON parsing when "popup" is absent; e.g. {"popup":"full"}
            // gives true, while {"popup":true} casts to null and gives false.
            return options.contains("popup") && getPopupMode(options) == "full"
        }

        private fun getPopupMode(optionsJson: String): String? {
            try {
                return Converter.mapFromJSON(
                    optionsJson,
                    String::class.java,
                    Any::class.java
                )
                    .get("popup") as? String
            } catch (e: JsonSyntaxException) {
                // Bad JSON is logged and treated as no popup mode, so the form opens by navigation
                // instead.
                logger.toError("getPopupMode parse error: ${e.message}")
                return null
            }
        }

        private fun showMessage(message: CustomActionResultMessage) {
            // Errors and warnings are shown even when empty; other message types only when the
            // message is not empty.
            if (message.type == ActionMessageType.ERROR) {
                androidView.showError(message.header, message.content)
            } else if (message.type == ActionMessageType.WARNING) {
                androidView.showWarning(message.header, message.content)
            } else if (!message.isEmpty) {
                androidView.showInfo(message.header, message.content)
            }
        }

        override fun onInterrupt() {
            super.onInterrupt()
            release()
            hideFormViewProgressDialogAndReset()
            // An interrupted task also closes any popup form the listener has open.
            popupFormListener?.closePopupForm()
        }

        override fun onInterrupted(statusException: StatusException?) {
            release()
            hideFormViewProgressDialogAndReset()
            // Shows the status exception's message, or an empty error when it is null.
            androidView.showError(statusException?.message.orEmpty())
        }

        private fun release(){
            // Clears the shared flag so the next execute call does not try to cancel a finished
            // task.
            isExecuting = false
            jsEnvironment.release()
        }

        private fun hideFormViewProgressDialogAndReset() {
            androidView.hideProgressDialog()
        }
    }

    companion object {
        /**
         * One flag for the whole class, not per instance; set when a task starts and cleared when
         * it completes or is interrupted.
         */
        var isExecuting = false
    }
}
