/*
 * Runs custom actions at two moments: right after login, and when a hardware trigger key maps to a
 * global action. The result of each action is turned into navigation, toasts or both. afterLogin
 * starts ExecuteGlobalActionTask, and onKeyDown starts ExecuteActionTask. Each task's
 * doInBackground stores a CustomActionExecutionResult in a field, and its onCompleted dispatches
 * on the result's target. URL targets go to handleUrlStrategy, VIEW targets open a map, calendar
 * or CustomInstancesFragment screen, and FORM targets start OpenFormTask, which prepares the
 * instance and opens CustomFieldsFragment. The login task falls back to the first allowed screen
 * when anything fails, while the key task only logs or shows a toast.
 */
package com.lanberix.streamline.co.presenters

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.google.gson.JsonParseException
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.Global
import com.lanberix.common.injector.JobsProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.delegates.ActionExecutorFactoryImpl
import com.lanberix.streamline.co.delegates.CustomActionExecutor
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.providers.GlobalActionProvider
import com.lanberix.streamline.co.providers.GlobalActionProviderImpl
import com.lanberix.streamline.co.ui.HandleUrlStrategyProvider
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment
import com.lanberix.streamline.co.utils.CONavigationHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.ActionMessageType
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultMessage
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.controller.task.UpdateAppManager
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.AsyncTaskHelper
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.js.JSEnvironmentMapper
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.ui.activity.main.MainView
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog
import com.lanberix.streamline.ui.fragments.ConfirmCodeFragment
import com.lanberix.streamline.ui.fragments.login.LoginFragment
import com.lanberix.streamline.utils.Converter

import java.io.Serializable
import java.net.URISyntaxException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every provider is resolved once from DependencyInjector when the presenter is built, and all
 * three inner task classes reach them through the outer instance rather than looking them up
 * again.
 */
@Global
class CustomGlobalActionsPresenterImpl(mainView: MainView) : CustomGlobalActionsPresenter {
    /**
     * The logger is keyed by the presenter interface rather than by this implementation class.
     */
    private val log = LoggerFactory.getLogger(CustomGlobalActionsPresenter::class.java)

    /**
     * Declared as var so the view can be replaced. Inner tasks read this property when they act,
     * so they use whatever view is current then, not the one present at construction.
     */
    var mainView: MainView = mainView

    private val instanceProvider: CustomInstanceProvider =
        DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
    private val viewProvider: CustomResourceProvider<CustomView> =
        DependencyInjector.getInstance(
            CustomViewProviderImpl::class.java
        )
    private val coProvider: COProvider =
        DependencyInjector.getInstance(COProviderImpl::class.java)
    private val l10n: L10NProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)
    private val navigationManager = DependencyInjector.getInstance<NavigationManager>(
        NavigationManager::class.java
    )
    private val multiServerProvider: MultiServerProvider =
        DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
    private val userProvider: UserProvider = DependencyInjector.getInstance(
        UserProviderImpl::class.java
    )
    private val permissionProvider =
        DependencyInjector.getInstance<CustomPermissionProvider>(CustomPermissionProvider::class.java)

    private val updateManager = DependencyInjector.getInstance<UpdateAppManager>(
        UpdateAppManager::class.java
    )

    private val globalActionProvider: GlobalActionProvider =
        DependencyInjector.getInstance(GlobalActionProviderImpl::class.java)

    /**
     * A single strategy object is shared by both tasks, so each use calls init with the current
     * server and custom object before onUrlReceived.
     */
    private val handleUrlStrategy = HandleUrlStrategyProvider.handleUrlStrategy

    /**
     * While a new APK is downloading, login-time actions are skipped entirely, and this method
     * opens no screen in that case.
     */
    override fun afterLogin() {
        if (updateManager.isNewAPKDownloading) {
            log.toError("New APK is downloading, do not execute global actions")
            return
        }

        AsyncTaskHelper.execute(ExecuteGlobalActionTask())
    }

    /**
     * Returns true only when a global action exists for the trigger, its condition is non-empty
     * and evaluates to true, and the task has been started. Every other path returns false.
     */
    override fun onKeyDown(mcTrigger: MCTriggers): Boolean {
        log.toTrace(String.format("Request onKeyDown for %s", mcTrigger.description))
        // With no logged-in user, no server or action lookup is attempted.
        if (!userProvider.hasLoggedUser()) {
            return false
        }

        // Only the default host is consulted, so actions configured for other servers are never
        // found here.
        val server = multiServerProvider.getDefaultHost()
        if (server != null) {
            // The trigger is matched by its description string, which is the same text that gets
            // logged above.
            val globalAction = globalActionProvider.getGlobalActionBy(server, mcTrigger.description)
            if (globalAction != null) {
                // An empty condition makes this test false, so an action without a condition is
                // skipped and traced rather than run. The condition is evaluated in a tiny
                // environment built for the server.
                if (!TextUtils.isEmpty(globalAction.condition)
                    && JSEnvironmentHelper.compileScriptSafe(
                        JSEnvironmentHelper.makeTinyEnvironment(server),
                        globalAction.condition,
                        false
                    )
                ) {
                    val executeActionTask = ExecuteActionTask(
                        server, globalAction
                    )
                    AsyncTaskHelper.execute(executeActionTask)
                    return true
                } else {
                    log.toTrace(
                        String.format(
                            "Skip action %s cause condition: %s",
                            globalAction.alias,
                            globalAction.condition
                        )
                    )
                }
            }
        }
        return false
    }

    // Reads the view filter from the action result.
    private fun getConditions(actionExecuteResult: CustomActionExecutionResult): String? {
        // Under CO1 configuration the result's conditions field is passed through unchanged.
        // Otherwise the filter is extracted from the options JSON.
        return if (ConfigHelper.isCo1()) {
            actionExecuteResult.conditions
        } else {
            var conditions: String? = null

            // Null options yield null, so the fragment opens without a filter.
            actionExecuteResult.options?.let { options ->
                if (options.contains("filter")) {
                    try {
                        val map = Converter.mapFromJSON(
                            actionExecuteResult.options,
                            String::class.java,
                            Any::class.java
                        )
                        if (map.containsKey("filter")) {
                            // The value is stored as Any and stringified, so a non-string JSON
                            // value reaches the fragment as its toString form.
                            conditions = map["filter"].toString()
                        }
                    } catch (e: JsonParseException) {
                        // Malformed JSON is only logged, and the method then returns null, the
                        // same as "no filter".
                        log.toError(String.format("getConditions parse error: %s", e.message))
                    }
                }
            }

            conditions
        }
    }

    /**
     * Login-time task. Its three fields are written during doInBackground and the handlers, and
     * they are read in onCompleted to choose between normal navigation and the fallback in
     * onActionExecuteFailed.
     */
    inner class ExecuteGlobalActionTask : ProgressTaskDialog(
        l10n.getStringFor(R.string.progress_please_wait)
    ) {
        var actionExecuteResult: CustomActionExecutionResult? = null
        var server: String? = null
        /**
         * Set by any branch of the result handling that cannot navigate. onCompleted checks it
         * only after handleExecuteResult returns.
         */
        var isError = false

        init {
            // The user cannot dismiss this task with the back button.
            setCancelOnBackButtonPress(false)

            val page = navigationManager.topPage
            // The progress dialog is kept only when the login or confirm-code screen is on top.
            // With no top page, or any other page, the task runs without a dialog.
            if (page == null ||
                page.javaClass != LoginFragment::class.java && page.javaClass != ConfirmCodeFragment::class.java
            ) {
                doNotUseDialog()
            }
        }

        override fun hideProgressAfterCompleted(): Boolean {
            return true
        }

        override fun doInBackground() {
            server = multiServerProvider.getDefaultHost()
            // The condition is checked whenever the configuration is not CO1, even when it is
            // empty. Under CO1 an empty condition skips the check and the login action runs.
            val scriptClientCondition =
                configProvider.getStringBy("after_login_script_client_condition")
            // The login action runs only when the client condition passes
            if (!ConfigHelper.isCo1(configProvider) || !TextUtils.isEmpty(scriptClientCondition)) {
                // A failed condition yields a result whose target is NONE. handleExecuteResult
                // flags that as an error, so onCompleted takes the fallback path.
                if (!compileScript(scriptClientCondition, server)) {
                    actionExecuteResult =
                        CustomActionExecutionResult().apply { target = CustomActionResultTarget.NONE }
                    return
                }
            }

            actionExecuteResult = CustomActionExecutor(server).onLoginGlobalResult
            // Headers are synced here, before onCompleted, so the list screen opened later can use
            // them.
            syncViewHeadersIfNeed()
        }


        private fun compileScript(scriptClientCondition: String, server: String?): Boolean {
            val environment: JSEnvironment = JSEnvironmentHelper.makeTinyEnvironment(server)
            // also() releases the environment after compileScript has produced its Boolean, and
            // that Boolean is what gets returned.
            return environment.compileScript(scriptClientCondition, false).also { environment.release() }
        }

        override fun onCompleted() {
            // Navigation state is cleared before any result screen is pushed, so post-login
            // navigation starts from a clean stack state.
            navigationManager.clearState()

            when {
                // A missing result or a missing target counts as an error without any dispatch.
                // Otherwise handleExecuteResult may still set isError itself.
                actionExecuteResult != null && actionExecuteResult!!.target != null ->
                    handleExecuteResult()
                else -> {
                    isError = true
                }
            }

            // On success the menu, the login message and a version check follow whatever
            // navigation handleExecuteResult started.
            if (isError)
                onActionExecuteFailed()
            else {
                mainView.showMenuFragment()
                mainView.showSuccessLoginMessage()
                checkNewVersion()
            }
        }

        private fun handleExecuteResult() {
            // A local copy lets the compiler smart-cast the nullable property.
            val actionExecuteResult = actionExecuteResult
            if (actionExecuteResult == null) {
                return
            }

            val message = actionExecuteResult.message
            if (message != null) {
                // Any message is shown before navigation, for every target, including targets that
                // later flag an error.
                showActionResultMessage(message)
            }

            val target = actionExecuteResult.target
            if (target != null) {
                when (target) {
                    CustomActionResultTarget.URL -> {
                        if (!TextUtils.isEmpty(actionExecuteResult.url)) {
                            try {
                                // The custom object is looked up only when the result names one,
                                // and handleUrlStrategy otherwise receives null.
                                val coID = actionExecuteResult.coID
                                val custom = if (coID != null)
                                    coProvider.getCustomBy(coID, server)
                                else
                                    null
                                val context =
                                    DependencyInjector.getInstance(Context::class.java)
                                handleUrlStrategy.init(context, server, custom)
                                handleUrlStrategy.onUrlReceived(actionExecuteResult.url)
                            } catch (e: URISyntaxException) {
                                log.toError(e)
                                isError = true
                            }

                        } else {
                            log.toError("Default url is empty")
                            isError = true
                        }

                        return
                    }
                    CustomActionResultTarget.VIEW -> {
                        // Failures inside this method set isError themselves.
                        onTargetViewInResult()

                        return
                    }
                    // OpenFormTask is started without blocking. isError stays false, so
                    // onCompleted also shows the menu and the login message right after starting
                    // it.
                    CustomActionResultTarget.FORM ->

                        if (actionExecuteResult.getInstanceForRedirect() != null) {
                            OpenFormTask(
                                actionExecuteResult
                            ).execute()
                        } else {
                            log.toError("Instance is null")
                            isError = true
                        }

                    // The targets from here to MAIN_MENU navigate directly and never flag an
                    // error.
                    CustomActionResultTarget.BACK_TO_FORM -> CONavigationHelper.navigateBackToForm()

                    CustomActionResultTarget.BACK -> navigationManager.navigateBack()

                    CustomActionResultTarget.OBJECT, CustomActionResultTarget.ACTIVITY_TRACKER -> CONavigationHelper.navigateToActivityDashboard(
                        server,
                        this.actionExecuteResult
                    )

                    CustomActionResultTarget.CORE -> CONavigationHelper.navigateToCore(this.actionExecuteResult)

                    CustomActionResultTarget.MAIN_MENU -> CONavigationHelper.navigateToCOMainMenu()

                    // NONE is treated as a failure. This is how a failed client condition in
                    // doInBackground ends in onActionExecuteFailed.
                    CustomActionResultTarget.NONE -> {
                        log.toTrace("Default page without target")
                        isError = true
                    }
                    else -> {
                        log.toError("Default page with wrong target")
                        isError = true
                    }
                }
            } else {
                log.toError("Default page with wrong target")
                isError = true
            }

        }

        /**
         * MAP, MAP_CO2 and CALENDAR views go to their dedicated screens. Any other type, or a view
         * with no type, goes through openDefault and its permission check. A view that cannot be
         * loaded flags an error.
         */
        private fun onTargetViewInResult() {
            val customView = customViewForActionResult
            if (customView != null) {
                val type = customView.type
                if (type != null) {
                    when (type) {
                        CustomViewType.MAP ->
                            CONavigationHelper.navigateToMap(
                                server,
                                this.actionExecuteResult
                            )
                        CustomViewType.MAP_CO2 ->
                            CONavigationHelper.navigateToMapCo2(
                                server,
                                this.actionExecuteResult
                            )
                        CustomViewType.CALENDAR ->
                            CONavigationHelper.navigateToUScheduler(
                                server,
                                this.actionExecuteResult
                            )
                        else ->
                            // Default device client rendering.
                            openDefault(actionExecuteResult!!)

                    }
                } else {
                    openDefault(actionExecuteResult!!)
                }
            } else {
                log.toError("CustomView is null")
                isError = true
            }
        }

        /**
         * A CO-scoped environment is built only for the permission check and is released after the
         * navigation decision, whether or not access was granted.
         */
        private fun openDefault(result: CustomActionExecutionResult) {
            val coID = result.coID
            val environment =
                JSEnvironmentHelper.makeForCO(server, coID)

            if (hasPermissionForAccess(environment, coID)) {
                openViewFragment(result)
            } else {
                log.toError("Default page hasn't permission for access")
                isError = true
            }

            environment.release()
        }

        /**
         * A background failure skips onCompleted's dispatch and goes straight to the fallback
         * screen.
         */
        override fun onInterrupted(exception: StatusException) {
            log.toError(exception)
            onActionExecuteFailed()
        }

        /**
         * Headers are fetched and stored only for VIEW targets whose view is missing locally or
         * has CLIENT type. A VIEW result whose view has MAP type therefore triggers no sync.
         */
        private fun syncViewHeadersIfNeed() {
            actionExecuteResult?.let {
                if (it.target == CustomActionResultTarget.VIEW) {
                    val customView = customViewForActionResult

                    if (customView == null || customView.type == CustomViewType.CLIENT) {
                        val coID = it.coID
                        val viewID = it.viewID

                        val parameters = GetViewHeaderParameters.Builder().withCOID(coID)
                            .withViewID(viewID)
                            .build()

                        // The default host is read again rather than taken from the server field
                        // set in doInBackground.
                        val host = multiServerProvider.getDefaultHost()
                        val headers = instanceProvider.getViewHeadersFromServer(host, parameters)
                        instanceProvider.syncForViewsHeader(host, headers, coID)
                    }
                }
            }
        }

        /**
         * This getter is recomputed on every read, so each access queries viewProvider again. A
         * StatusException is logged and yields null. It needs actionExecuteResult to be set, which
         * holds for both callers.
         */
        private val customViewForActionResult: CustomView?
            get() {
                var customView: CustomView? = null
                try {
                    val server = multiServerProvider.getDefaultHost()
                    val coID = actionExecuteResult!!.coID
                    val viewID = actionExecuteResult!!.viewID

                    customView =
                        viewProvider.getResource(
                            server,
                            coID,
                            viewID
                        )
                } catch (e: StatusException) {
                    log.toError(e)
                }

                return customView
            }

        /**
         * This is the fallback after any failure. When a user is logged in, it opens the first
         * allowed screen and shows the login message. A SecurityException from those calls turns
         * into a "no screen allowed" toast. The menu fragment is shown in every case.
         */
        private fun onActionExecuteFailed() {
            navigationManager.clearState()
            try {
                if (userProvider.hasLoggedUser()) {
                    mainView.openFirstAllowedFragment()
                    mainView.showSuccessLoginMessage()
                    checkNewVersion()
                }
            } catch (e: SecurityException) {
                log.toError(e)
                val message = l10n.getStringFor(R.string.error_no_screen_allowed)
                DependencyInjector.getInstance(ToastProviderImpl::class.java)
                    .showError(message)
            }

            mainView.showMenuFragment()
        }

        /**
         * The update manager's state is cleared before the check is launched. The check runs in a
         * fresh IO coroutine scope that nothing here cancels, so it outlives this task.
         */
        private fun checkNewVersion() {
            DependencyInjector.getInstance(UpdateAppManager::class.java)
                .clearState()
            DependencyInjector.getInstance(JobsProvider::class.java)
                    .checkNewVersionJobScheduler
                .apply {
                    CoroutineScope(Dispatchers.IO).launch {
                        execute()
                    }
                }
        }

        private fun showActionResultMessage(customActionResultMessage: CustomActionResultMessage) {
            // Enum values are compared by identity. ERROR and WARNING messages are always shown,
            // while other types are shown only when the message is not empty.
            if (customActionResultMessage.type === ActionMessageType.ERROR) {
                DependencyInjector.getInstance(ToastProviderImpl::class.java)
                    .showError(
                        customActionResultMessage.header,
                        customActionResultMessage.content
                    )
            } else if (customActionResultMessage.type === ActionMessageType.WARNING) {
                DependencyInjector.getInstance(ToastProviderImpl::class.java)
                    .showWarning(
                        customActionResultMessage.header,
                        customActionResultMessage.content
                    )
            } else if (!customActionResultMessage.isEmpty) {
                DependencyInjector.getInstance(ToastProviderImpl::class.java)
                    .showInfo(
                        customActionResultMessage.header,
                        customActionResultMessage.content
                    )
            }
        }

        /**
         * Returns false when the custom object is unknown or when any exception occurs during the
         * lookup or the check, so errors deny access.
         */
        private fun hasPermissionForAccess(environment: JSEnvironment, coID: Int): Boolean {
            var hasPermission = false
            try {
                val server = multiServerProvider.getDefaultHost()
                coProvider.getCustomBy(coID, server)
                    ?.let {
                        hasPermission = permissionProvider.hasAccessPermission(
                            environment,
                            server,
                            it
                        )
                    }
            } catch (e: Exception) {
                log.toError(e)
            }

            return hasPermission
        }

        private fun openViewFragment(customActionExecutionResult: CustomActionExecutionResult) {
            // The host, CO id, view id and filter are passed to CustomInstancesFragment as
            // arguments.
            val args = Bundle(3)

            args.putString("server", multiServerProvider.getDefaultHost())
            args.putInt("view_co_id", customActionExecutionResult.coID)
            args.putInt("specified_view", customActionExecutionResult.viewID)
            args.putString("view_conditions", getConditions(customActionExecutionResult))

            val navigationPage = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomInstancesFragment::class.java)

            navigationManager.navigateTo(navigationPage, false)
        }
    }

    /**
     * Task started by a trigger key. Unlike the login task, it can be cancelled with back, it is
     * fixed to the server passed in, and its failures are only logged or shown as a toast, with no
     * fallback navigation.
     */
    inner class ExecuteActionTask(
        private val server: String,
        private val cAction: CustomAction
    ) : ProgressTaskDialog(
        l10n.getStringFor(R.string.progress_please_wait)
    ) {

        private var actionExecuteResult: CustomActionExecutionResult? = null
        /**
         * The environment is kept in a field so that onCompleted and onInterrupted can release it.
         */
        private var environment: JSEnvironment? = null

        init {
            hideMessageView()
            setCancelOnBackButtonPress(true)
        }

        override fun hideProgressAfterCompleted(): Boolean {
            return true
        }

        override fun doInBackground() {
            // The environment carries the main view and the action so that client scripts can act
            // on them.
            environment =
                    JSEnvironmentHelper.makeForGlobalActions(
                        server,
                        mainView,
                        cAction
                    )

            val scriptExecutor = GlobalScriptExecutorProvider.executor
            // The global scripts receive a domain mapping of the same environment and are started
            // asynchronously before the action's own function is compiled.
            scriptExecutor.executeAsync(JSEnvironmentMapper.toDomain(environment!!))

            val preparedFuncScript = cAction.preparedFuncScript()
            var hasScript = true
            // An action with no client function counts as compiled. A function that fails to
            // compile stops the task.
            if (!TextUtils.isEmpty(preparedFuncScript)) {
                hasScript = environment!!.compileFunction(preparedFuncScript, false)
            }
            // For client-only actions, or when compilation fails, the result stays null.
            // onCompleted then only releases the environment and handleExecuteResult returns at
            // once.
            if (!hasScript || cAction.clientOnly) {
                return
            }

            // A fresh executor is built for this server, marked global, and run in the same
            // environment that the client function was compiled into.
            actionExecuteResult =
                    DependencyInjector.getInstance(ActionExecutorFactoryImpl::class.java)
                        .create(server).withAction(cAction)
                        .setGlobal(true)
                        .execute(environment)

            // Headers are only fetched here and are not stored, unlike in the login task. Network
            // failures are swallowed so the result is still handled. Any other StatusException is
            // rethrown and ends in onInterrupted.
            if (needSyncViewHeaders()) {
                val parameters = GetViewHeaderParameters.Builder()
                    .withCOID(actionExecuteResult!!.coID)
                    .withViewID(actionExecuteResult!!.viewID)
                    .build()
                try {
                    this@CustomGlobalActionsPresenterImpl.instanceProvider.getViewHeadersFromServer(
                        server, parameters
                    )
                } catch (e: StatusException) {
                    this@CustomGlobalActionsPresenterImpl.log.toError(e)
                    if (!e.isThrownByNetworkProblems()) {
                        throw e
                    }
                }
            }
        }

        /**
         * True only for VIEW results whose view is found locally and is not MAP_CO2. A missing
         * view skips the sync, which is the opposite of the login task's rule.
         */
        private fun needSyncViewHeaders(): Boolean {
            if (actionExecuteResult != null && actionExecuteResult!!.target === CustomActionResultTarget.VIEW) {
                val customView = customViewForActionResult

                return customView != null && customView.type != CustomViewType.MAP_CO2
            }

            return false
        }

        override fun onCompleted() {
            // The action environment is released before dispatch. openDefault builds and releases
            // its own CO environment.
            if (environment != null) environment!!.release()

            handleExecuteResult()
        }

        /**
         * Follows the same target dispatch as the login task, but no branch changes any state.
         * Failures end at a log line.
         */
        private fun handleExecuteResult() {

            val actionExecuteResult = actionExecuteResult ?: return

            val message = actionExecuteResult.message
            if (message != null) {
                showActionResultMessage(message)
            }

            val target = actionExecuteResult.target
            if (target != null) {
                when (target) {
                    CustomActionResultTarget.URL -> {
                        if (!TextUtils.isEmpty(actionExecuteResult.url)) {
                            try {
                                val coID = actionExecuteResult.coID
                                // A custom object is passed to the URL strategy only when the
                                // result names one.
                                val custom = if (coID != null)
                                    this@CustomGlobalActionsPresenterImpl.coProvider.getCustomBy(coID, server)
                                else
                                    null
                                val context =
                                    DependencyInjector.getInstance(Context::class.java)
                                this@CustomGlobalActionsPresenterImpl.handleUrlStrategy.init(
                                    context,
                                    server,
                                    custom
                                )
                                this@CustomGlobalActionsPresenterImpl.handleUrlStrategy.onUrlReceived(
                                    actionExecuteResult.url
                                )
                            } catch (e: URISyntaxException) {
                                this@CustomGlobalActionsPresenterImpl.log.toError(e)
                            }

                        } else {
                            this@CustomGlobalActionsPresenterImpl.log.toError("Default url is empty")
                        }

                        return
                    }
                    CustomActionResultTarget.VIEW -> {
                        onTargetViewInResult()
                        return
                    }
                    CustomActionResultTarget.FORM ->
                        if (actionExecuteResult.getInstanceForRedirect() != null) {
                            OpenFormTask(
                                actionExecuteResult
                            ).execute()
                        } else {
                            this@CustomGlobalActionsPresenterImpl.log.toError("Instance is null")
                        }

                    CustomActionResultTarget.BACK_TO_FORM -> CONavigationHelper.navigateBackToForm()

                    CustomActionResultTarget.BACK -> navigationManager.navigateBack()

                    CustomActionResultTarget.OBJECT, CustomActionResultTarget.ACTIVITY_TRACKER -> CONavigationHelper.navigateToActivityDashboard(
                        server,
                        this.actionExecuteResult
                    )

                    CustomActionResultTarget.CORE -> CONavigationHelper.navigateToCore(this.actionExecuteResult)

                    CustomActionResultTarget.MAIN_MENU -> CONavigationHelper.navigateToCOMainMenu()

                    // A NONE target is normal here and is only traced.
                    CustomActionResultTarget.NONE -> this@CustomGlobalActionsPresenterImpl.log.toTrace(
                        "Default page without target"
                    )
                    else -> this@CustomGlobalActionsPresenterImpl.log.toError("Default page with wrong target")
                }
            } else this@CustomGlobalActionsPresenterImpl.log.toError("Default page with wrong target")

        }

        /**
         * Uses this task's own toast helpers instead of looking the toast provider up at each
         * call.
         */
        private fun showActionResultMessage(customActionResultMessage: CustomActionResultMessage) {
            if (customActionResultMessage.type === ActionMessageType.ERROR) {
                showError(
                    customActionResultMessage.header,
                    customActionResultMessage.content
                )
            } else if (customActionResultMessage.type === ActionMessageType.WARNING) {
                showWarning(
                    customActionResultMessage.header,
                    customActionResultMessage.content
                )
            } else if (!customActionResultMessage.isEmpty) {
                showInfo(
                    customActionResultMessage.header,
                    customActionResultMessage.content
                )
            }
        }

        /**
         * Loads the view on the task's fixed server, not the default host. A StatusException
         * yields null, which onTargetViewInResult logs.
         */
        private val customViewForActionResult: CustomView?
            get() {
                var customView: CustomView? = null
                try {
                    customView = this@CustomGlobalActionsPresenterImpl.viewProvider.getResource(
                        server, actionExecuteResult!!.coID, actionExecuteResult!!.viewID
                    )
                } catch (e: StatusException) {
                    this@CustomGlobalActionsPresenterImpl.log.toError(e)
                }

                return customView
            }

        /**
         * Selects a screen in the same way as the login task, but when the view is missing the
         * failure is only logged.
         */
        private fun onTargetViewInResult() {
            val customView = customViewForActionResult
            if (customView != null) {
                val type = customView.type
                if (type != null) {
                    when (type) {
                        CustomViewType.MAP ->
                            CONavigationHelper.navigateToMap(
                                server,
                                this.actionExecuteResult
                            )
                        CustomViewType.MAP_CO2 ->
                            CONavigationHelper.navigateToMapCo2(
                                server,
                                this.actionExecuteResult
                            )
                        CustomViewType.CALENDAR ->
                            CONavigationHelper.navigateToUScheduler(
                                server,
                                this.actionExecuteResult
                            )
                        else ->
                            // Default device rendering
                            openDefault(actionExecuteResult!!)
                    }
                } else {
                    // Default device rendering
                    openDefault(actionExecuteResult!!)
                }
            } else {
                this@CustomGlobalActionsPresenterImpl.log.toError("CustomView is null")
            }
        }

        /**
         * The permission environment is released after the decision, whichever way it went.
         */
        private fun openDefault(result: CustomActionExecutionResult) {
            val coID = result.coID
            val environment =
                JSEnvironmentHelper.makeForCO(server, coID)

            if (hasPermissionForAccess(environment, coID)) {
                openViewFragment(result)
            } else {
                this@CustomGlobalActionsPresenterImpl.log.toError("Default page hasn't permission for access")
            }

            environment.release()
        }


        /**
         * The environment is released on this path as well. Only the no-internet status gets the
         * localized message with the action name, and any other status shows the exception text.
         */
        override fun onInterrupted(exception: StatusException) {
            this@CustomGlobalActionsPresenterImpl.log.toError(exception)
            if (environment != null) {
                environment!!.release()
            }

            val noConnection =
                exception.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE
            if (noConnection) {
                onConnectionLost()
            } else {
                showError(exception.message)
            }
        }

        private fun onConnectionLost() {
            val error =
                this@CustomGlobalActionsPresenterImpl.l10n.getStringFor(R.string.error_co_action_no_inet)
            // The localized text and the action name are joined with a single space: error text E
            // and action name N give "E N".
            val errorMessage = String.format("%s %s", error, cAction.name)
            showError(errorMessage)
        }

        private fun showError(message: String?) {
            // The safe call means no toast is shown if the injector returns null.
            DependencyInjector.getInstance(ToastProviderImpl::class.java)
                ?.showError(message)
        }

        private fun showError(title: String?, message: String?) {
            DependencyInjector.getInstance(ToastProviderImpl::class.java)
                ?.showError(title, message)
        }

        private fun showWarning(title: String?, message: String?) {
            DependencyInjector.getInstance(ToastProviderImpl::class.java)
                ?.showWarning(title, message)
        }

        private fun showInfo(title: String?, message: String?) {
            DependencyInjector.getInstance(ToastProviderImpl::class.java)
                ?.showInfo(title, message)
        }

        /**
         * Checks permission on the task's fixed server. Any exception is logged and denies access.
         */
        private fun hasPermissionForAccess(environment: JSEnvironment, coID: Int): Boolean {
            var hasPermission = false
            try {
                coProvider.getCustomBy(coID, server)?.let {
                    hasPermission = permissionProvider.hasAccessPermission(
                        environment, server, it
                    )
                }
            } catch (e: Exception) {
                this@CustomGlobalActionsPresenterImpl.log.toError(e)
            }

            return hasPermission
        }

        private fun openViewFragment(customActionExecutionResult: CustomActionExecutionResult) {
            val args = Bundle(3)

            // The task's server is passed, not the default host, so the list opens on the server
            // where the action ran.
            args.putString("server", server)
            args.putInt("view_co_id", customActionExecutionResult.coID)
            args.putInt("specified_view", customActionExecutionResult.viewID)
            args.putString(
                "view_conditions",
                getConditions(customActionExecutionResult)
            )

            val navigationPage = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomInstancesFragment::class.java)

            navigationManager.navigateTo(navigationPage, false)
        }
    }

    /**
     * Prepares the redirect instance in the background, then opens the form. The instance field is
     * written in doInBackground and read in onCompleted.
     */
    inner class OpenFormTask(var actionResult: CustomActionExecutionResult) :
        ProgressTaskDialog(
            l10n.getStringFor(R.string.progress_please_wait),
            l10n.getStringFor(R.string.co_try_to_build)
        ) {

        var instanceForRedirect: CustomInstance? = null

        override fun doInBackground() {
            instanceForRedirect = actionResult.getInstanceForRedirect()
            // With no instance, the background step stops, but onCompleted still builds the form
            // page with a null form_instance.
            if (instanceForRedirect == null) {
                return
            }
            var coID = instanceForRedirect!!.coID
            // A non-positive CO id on the instance falls back to the result's CO id. For example,
            // instance coID 0 with result coID 42 uses 42.
            if (coID <= 0) {
                coID = actionResult.coID
            }
            val ciID = instanceForRedirect!!.ciID
            val server = multiServerProvider.getDefaultHost()
            // The server and both ids are stamped onto the instance before it is serialized into
            // the form arguments.
            instanceForRedirect!!.setIDs(server, ciID, coID)

            // The CO is built before any instance sync, which uses the same coID.
            this@CustomGlobalActionsPresenterImpl.coProvider.tryToBuildCO(
                coID,
                multiServerProvider.getDefaultHost()
            )

            // Only an existing instance (positive ciID) that is not yet in the local database is
            // synced from the server. A ciID of 0 skips the sync.
            if (ciID > 0 && !this@CustomGlobalActionsPresenterImpl.instanceProvider.isSavedToDB(
                    server,
                    coID,
                    ciID
                )
            ) {
                this@CustomGlobalActionsPresenterImpl.instanceProvider.syncAndUpdateInstance(
                    server,
                    ciID,
                    coID
                )
            }
        }

        override fun onCompleted() {
            // A missing view id is passed as -1.
            val viewID = actionResult.viewID ?: -1

            val args = Bundle(6)
            args.putString("server", multiServerProvider.getDefaultHost())
            args.putSerializable("form_instance", instanceForRedirect as Serializable?)
            // target_field and read_only_mode are written only when they are present, so the
            // fragment sees absent keys. form_tab is written even when it is null.
            if (actionResult.field != null) {
                args.putString("target_field", actionResult.field)
            }
            args.putInt("view_id", viewID)
            args.putString("form_tab", actionResult.tab)
            if (actionResult.readOnly != null) {
                args.putBoolean("read_only_mode", actionResult.readOnly!!)
            }

            val page = NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(CustomFieldsFragment::class.java)

            navigationManager.navigateTo(page, false)
        }

        /**
         * A failure only shows a warning, and no form is opened.
         */
        override fun onInterrupted(exception: StatusException) {
            DependencyInjector.getInstance(ToastProviderImpl::class.java)
                .showWarning(exception.message)
        }
    }
}
