/*
 * Runs scheduler actions for a model: either the built-in "new" action, which opens an empty form,
 * or a custom scripted action that is compiled and executed in a JS environment off the main
 * thread. execute dispatches by action id. forceCreate picks a creation action, loads its view,
 * appearance and action on IO, and builds a Bundle that pre-fills the start field with the chosen
 * time. After a custom action runs, its result decides where to navigate; for VIEW targets the
 * view is loaded first into customViewFromActionResult. The server and ui fields are written by
 * execute or forceCreate and read later by helpers, so one of those calls must come first.
 */
package com.lanberix.streamline.co_core.adapter

import android.os.Bundle

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.R
import com.lanberix.streamline.co.delegates.ActionExecutorFactory
import com.lanberix.streamline.co.providers.CustomActionProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.utils.CONavigationHelper
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.ActionMessageType
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultMessage
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.co_core.field.CFDateTime
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.core.json.parameters.custom.GetViewHeaderParameters
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.domain.entity.AppearanceData
import com.lanberix.streamline.domain.entity.AppearanceDefault
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.uscheduler.USchedulerAction
import com.lanberix.streamline.domain.uscheduler.USchedulerActionsExecutor
import com.lanberix.streamline.domain.uscheduler.USchedulerUserInterface
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.utils.Generation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance keeps the server, ui and resolved view of its latest call in fields, so a new call
 * overwrites whatever an earlier, still-running call stored.
 */
class USchedulerActionsExecutorDefault(
    private val logger: Logger,
    private val modelsRepository: ModelsRepository,
    private val resourcesRepository: ModelResourcesRepository,
    private val l10n: L10NProvider,
    private val actionExecutorFactory: ActionExecutorFactory
) : USchedulerActionsExecutor {

    /**
     * Set only by execute and forceCreate; getModel and handleActionResult read it, so using them
     * before either call throws UninitializedPropertyAccessException.
     */
    private lateinit var server: String

    private var ui: USchedulerUserInterface? = null
    /**
     * Written only when a custom action's result targets VIEW and read by handleActionResult;
     * other targets leave the value from an earlier run in place.
     */
    private var customViewFromActionResult: CustomView? = null

    override fun execute(
        actionId: Int,
        modelId: Int,
        server: String,
        ui: USchedulerUserInterface?,
        uiScope: CoroutineScope
    ) {
        // Stored before dispatch because handleActionResult, called later from a coroutine, reads
        // server and ui from these fields rather than from parameters.
        this.server = server
        this.ui = ui

        when (actionId) {
            // id of the system "new" action
            -9876 -> {
                executeSysNewAction(modelId, server)
            }
            else -> {
                val actionProvider = DependencyInjector.getInstance(CustomActionProvider::class.java)
                // The cast throws if the provider returns null or a different resource type, so an
                // unknown action id fails here before anything is logged.
                val action = actionProvider.getResource(server, modelId, actionId) as CustomAction
                logger.toInfo("Execute custom action ${action.alias}")
                executeCustomAction(uiScope, ui, server, modelId, action)
            }
        }
    }

    override fun forceCreate(
        ui: USchedulerUserInterface?,
        uiScope: CoroutineScope,
        actions: List<USchedulerAction>,
        model: ModelDefault,
        time: Date
    ) {
        // With isCo1 the action is matched by the "sysdef_new" alias; otherwise the first action
        // is used whatever it is. An empty list, or no match, yields null and ends the call with
        // an error log.
        val newAction = if (ConfigHelper.isCo1()) {
            actions.firstOrNull { it.action.alias == "sysdef_new" }
        } else {
            actions.firstOrNull()
        }

        if (newAction == null) {
            logger.toError("Cannot find sysdef_new action for model ${model.id}")
            return
        }

        server = newAction.action.server
        this.ui = ui

        // Each repository lookup runs on Dispatchers.IO, while progress and navigation stay on
        // uiScope's dispatcher; progress is hidden only after the start-date arguments are built.
        uiScope.launch {
            ui?.showProgress()
            val view = withContext(Dispatchers.IO) {
                resourcesRepository.getView(newAction.viewId, model.id, server)
            }
            val appearance = withContext(Dispatchers.IO) {
                // When the view is missing, appearance id 0 is requested in its place.
                resourcesRepository.getAppearance(view?.appearanceId ?: 0, model.id, server)
            }
            val actionProvider = DependencyInjector.getInstance(CustomActionProvider::class.java)
            // The result is cast to a nullable type; for ids other than -9876 it is dereferenced
            // with !! below, so a missing action throws at dispatch time.
            val action = withContext(Dispatchers.IO) {
                actionProvider.getResource(server, model.id, newAction.action.id)
            } as CustomAction?
            val args = withContext(Dispatchers.IO) {
                makeStartDateArgs(model, appearance, time)
            }
            ui?.hideProgress()
            // Same id split as execute, except that the prepared args are passed on so the opened
            // form starts with the start field filled.
            when (newAction.action.id) {
                -9876 -> executeSysNewAction(model.id, server, args)
                else -> executeCustomAction(uiScope, ui, server, model.id, action!!, args)
            }
        }
    }

    /**
     * Returns Bundle.EMPTY when no start field can be found or when formatting fails; otherwise
     * returns a two-entry Bundle for the form.
     */
    private suspend fun makeStartDateArgs(model: ModelDefault, appearance: AppearanceDefault?, date: Date): Bundle {
        val startAtId = findStartAtFieldId(model, appearance) ?: return Bundle.EMPTY
        val sdf = try {
            // A fixed pattern (year-month-day, 24-hour time, numeric zone offset) with Locale.UK
            // keeps the text independent of the device locale.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(date)
        } catch (e: Exception) {
            logger.toError(e)
            return Bundle.EMPTY
        }
        // One CFDateTime carries the start field id and the formatted text; the fill parameters
        // and the modifiedIDs set each hold exactly this single field.
        val start = CFDateTime().apply {
            id = startAtId
            value = sdf
        }
        val fillParams = ArrayList<CustomFillParameter>(1).apply {
            add(CustomFillParameter(start))
        }
        val ids = HashSet<Int?>(1).apply {
            add(start.id)
        }
        return Bundle(2).apply {
            putSerializable("ci_fill_parameters", fillParams)
            putSerializable("modifiedIDs", ids)
        }
    }

    /**
     * In Co1 mode the field is matched by the appearance's startAtFieldId. Otherwise each
     * appearance data entry is tried in order, and the id of the first field found under that
     * entry's start alias is returned; with no appearance or no match the result is null.
     */
    private suspend fun findStartAtFieldId(sourceModel: ModelDefault, appearance: AppearanceDefault?): Int? {
        if (ConfigHelper.isCo1()) {
            return sourceModel.fields.firstOrNull { f -> f.id == appearance?.startAtFieldId }?.id
        } else {
            appearance?.data?.forEach { appData ->
                val field = findStartAtField(appData, sourceModel)
                if (field != null && field.alias == appData.start) {
                    return field.id
                }
            }
            return null
        }
    }

    private suspend fun findStartAtField(appearanceData: AppearanceData, sourceModel: ModelDefault): Field? {
        val model = getModel(appearanceData, sourceModel)
        return model?.fields?.find { it.alias == appearanceData.start }
    }

    /**
     * Entries of type "model" use their own model, fetched through the repository with the current
     * server (null if the entry names none); every other type falls back to the source model.
     */
    private suspend fun getModel(appearanceData: AppearanceData, sourceModel: ModelDefault): ModelDefault? {
        return if (appearanceData.type == "model") appearanceData.model?.let { modelsRepository.getModel(it, server) }
        else sourceModel
    }

    private fun executeSysNewAction(modelId: Int, server: String, args: Bundle = Bundle.EMPTY) {
        // A fresh record id is generated from the config provider, so each call opens a form for a
        // new instance; args default to empty when no start date is supplied.
        val recordId = Generation.newCustomInstanceID(
            DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        )

        CONavigationHelper.navigateToForm(server, modelId, recordId, -1, args)
    }

    private fun executeCustomAction(
        uiScope: CoroutineScope,
        ui: USchedulerUserInterface?,
        server: String,
        modelId: Int,
        customAction: CustomAction,
        args: Bundle = Bundle.EMPTY
    ) {
        // Shows progress, builds a JS environment bound to a scheduler instances view, compiles
        // the script on Dispatchers.Default, runs the action, then releases the environment and
        // reacts to the result.
        uiScope.launch {
            ui?.showProgress()
            val jsEnvironment = JSEnvironmentHelper.makeForInstancesView(
                USchedulerInstancesView(uiScope, ui, server, modelId),
                customAction
            )
            // An action with a null or empty script counts as compiled, so it still goes on to
            // execution.
            val compiled = if (!customAction.script.isNullOrEmpty()) {
                withContext(Dispatchers.Default) {
                    jsEnvironment.compileFunction(customAction.script, false)
                }
            } else {
                true
            }

            // A failed compile or a client-only action stops here after release, with no server
            // execution and no navigation.
            if (!compiled || customAction.clientOnly) {
                jsEnvironment.release()
                ui?.hideProgress()
                return@launch
            }

            var result: CustomActionExecutionResult? = null
            try {
                // The executor is configured for this server, action and model, with the ui's view
                // argument, or 0 when there is no ui. Any exception is caught and shown as an
                // error toast; result then stays null, so nothing is navigated.
                result = withContext(Dispatchers.Default) {
                    val actionExecutor = actionExecutorFactory.create(server)
                        .withAction(customAction)
                        .withCO(modelId)
                        .withView(ui?.viewArg ?: 0)
                    actionExecutor.execute(jsEnvironment)
                }
            } catch (e: Exception) {
                logger.toError("Execute action script error: " + e.message)
                val errorMsg = createExecutionErrorMessage(customAction, e)
                ui?.showToastImmediately(Toast(message = errorMsg, type = ToastType.ERROR))
            }

            // For VIEW results, view headers are fetched from the server first, and a
            // StatusException there is only logged. The view is then loaded from the provider and
            // kept for handleActionResult.
            if (result != null && result.target == CustomActionResultTarget.VIEW) {
                val getHeaderParameters = GetViewHeaderParameters.Builder()
                    .withCOID(result.coID)
                    .withViewID(result.viewID)
                    .build()

                withContext(Dispatchers.Default) {
                    try {
                        val instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
                        instanceProvider.getViewHeadersFromServer(server, getHeaderParameters)
                    } catch (e: StatusException) {
                        logger.toDebug("USchedulerActionsExecutorDefault.executeCustomAction(). Can't getViewHeadersFromServer error: ${e.message}")
                    }

                    val customViewProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
                    customViewFromActionResult = customViewProvider.getResource(server, result.coID, result.viewID) as CustomView?
                }
            }

            // Release happens on both the success and the failure path; the result is handled only
            // when a ui is present.
            jsEnvironment.release()
            ui?.also {
                it.hideProgress()
                result?.let { res -> handleActionResult(res, args) }
            }
        }
    }

    private fun createExecutionErrorMessage(action: CustomAction, e: Exception): String {
        // Network failures reported as StatusException get the localized no-connection text
        // followed by the action name; other errors show their own message, or a generic text when
        // it is null.
        return if (e is StatusException && NetworkHelper.isNetworkError(e)) {
            val errorMsg = l10n.getStringFor(R.string.error_co_action_no_inet)
            "$errorMsg ${action.name}"
        } else {
            e.message ?: "Execute action script error occurred"
        }
    }

    private fun handleActionResult(result: CustomActionExecutionResult, args: Bundle) {
        // Any message is shown before navigating; a null target returns right after it.
        result.message?.let { showMessage(ui, it) }
        when (result.target ?: return) {
            CustomActionResultTarget.FORM -> {
                // Only the FORM target passes on the args built by forceCreate.
                CONavigationHelper.navigateToForm(server, result, args)
            }
            CustomActionResultTarget.VIEW -> {
                // With no resolved view this branch does nothing; otherwise the view type picks
                // the map, Co2 map, calendar or generic view screen on the view's own server.
                customViewFromActionResult?.let {
                    when (it.type) {
                        CustomViewType.MAP -> CONavigationHelper.navigateToMap(it.server, result)
                        CustomViewType.MAP_CO2 -> CONavigationHelper.navigateToMapCo2(it.server, result)
                        CustomViewType.CALENDAR -> CONavigationHelper.navigateToUScheduler(it.server, result)
                        else -> CONavigationHelper.navigateToView(it.server, result)
                    }
                }
            }
            CustomActionResultTarget.BACK_TO_FORM -> {
                CONavigationHelper.navigateBackToForm()
            }
            CustomActionResultTarget.BACK -> {
                val navigationManager = DependencyInjector.getInstance(NavigationManager::class.java)
                navigationManager.navigateBack()
            }
            CustomActionResultTarget.CORE -> CONavigationHelper.navigateToCore(result)
            CustomActionResultTarget.OBJECT, CustomActionResultTarget.ACTIVITY_TRACKER -> CONavigationHelper.navigateToActivityDashboard(server, result)
            CustomActionResultTarget.MAIN_MENU -> CONavigationHelper.navigateToCOMainMenu()
            else -> logger.toDebug("USchedulerActionsExecutorDefault.handleActionResult(). Not supported target: ${result.target}")
        }
    }

    private fun showMessage(ui: UserInterface?, message: CustomActionResultMessage) {
        // Unknown or missing message types fall back to INFO, and a null header becomes an empty
        // string.
        val toastType = when (message.type) {
            ActionMessageType.ERROR -> ToastType.ERROR
            ActionMessageType.WARNING -> ToastType.WARNING
            else -> ToastType.INFO
        }
        ui?.showToastImmediately(Toast(message.header ?: "", message.content, toastType))
    }

}
