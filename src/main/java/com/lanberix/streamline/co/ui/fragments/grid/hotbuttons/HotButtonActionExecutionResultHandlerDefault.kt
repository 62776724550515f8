/*
 * Turns the result of a grid button script into UI effects: any attached message is shown first,
 * then the result's target decides whether to open a URL, refresh the current grid, open another
 * view or form, or navigate through CONavigationHelper. handle stores server and result in fields
 * that every private helper reads, so handle must run first, and each new call replaces the
 * previous pair. Errors, messages and refreshes go through scriptExecutorView. Screen changes go
 * through navigationManager, CONavigationHelper or an OpenFormTask posted to the main thread.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.google.gson.JsonParseException
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment
import com.lanberix.streamline.co.utils.CONavigationHelper
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.ActionMessageType
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionResultMessage
import com.lanberix.streamline.co_core.action.CustomActionResultTarget
import com.lanberix.streamline.co_core.ext.CustomViewType
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.utils.Converter

import java.net.URISyntaxException

/**
 * Обарабтывает результат после выполнения скрипта c Кнопки на Гриде в
 * зависимости от настроек
 */
class HotButtonActionExecutionResultHandlerDefault(
    private val l10n: L10NProvider,
    private val navigationManager: NavigationManager,
    private val coProvider: COProvider,
    private val viewProvider: CustomResourceProvider<CustomView>,
    private val scriptExecutorView: ScriptExecutorView,
) : HotButtonActionExecutionResultHandler {
    /**
     * These lateinit fields are set on each handle call, and the private helpers read them, so
     * calling a helper before handle would throw UninitializedPropertyAccessException.
     */
    private lateinit var result: CustomActionExecutionResult
    private lateinit var server: String
    private val logger = LoggerFactory.getLogger(HotButtonActionExecutionResultHandlerDefault::class.java)
    override fun handle(server: String, result: CustomActionExecutionResult) {
        this.server = server
        this.result = result
        // The message is shown before the target check, so a result that has a message but no
        // target still shows it before returning.
        showMessageIfNeeded()
        if (result.target == null) {
            logger.toDebug("HotButton action execution cancelled target == null")
            return
        }
        result.target?.let {
            when (it) {
                CustomActionResultTarget.URL -> {
                    if (!TextUtils.isEmpty(result.url)) {
                        try {
                            // If onUrlReceived throws URISyntaxException, the exception text is
                            // shown, or the localized generic error when that text is null.
                            scriptExecutorView.onUrlReceived(result.url)
                        } catch (ex: URISyntaxException) {
                            val errorMessage =
                                ex.message ?: l10n.getStringFor(R.string.error)!!
                            scriptExecutorView.showError(errorMessage)
                        }
                    } else {
                        // TextUtils.isEmpty is true for a null or empty url, so either case shows
                        // the empty-URL error instead of opening anything.
                        scriptExecutorView.showError(
                            l10n.getStringFor(R.string.empty_url)!!
                        )
                    }
                }
                CustomActionResultTarget.NONE -> onTargetNone()
                CustomActionResultTarget.VIEW -> onTargetView()
                CustomActionResultTarget.FORM -> onTargetForm()
                CustomActionResultTarget.BACK_TO_FORM -> CONavigationHelper.navigateBackToForm()
                CustomActionResultTarget.BACK_TO_VIEW -> CONavigationHelper.navigateBackToView()
                // OBJECT and ACTIVITY_TRACKER share the activity dashboard path, and both receive
                // the whole result.
                CustomActionResultTarget.OBJECT,
                CustomActionResultTarget.ACTIVITY_TRACKER -> CONavigationHelper
                    .navigateToActivityDashboard(server, result)
                // CORE performs no navigation and only shows a fixed error string.
                CustomActionResultTarget.CORE -> scriptExecutorView.showError("Not implemented target: CORE")
                CustomActionResultTarget.MAIN_MENU -> CONavigationHelper.navigateToCOMainMenu()
                else -> {
                }
            }
        }
    }

    /**
     * Отображает сообщение, если результат является действительным, то есть его поля не являются все `null`
     */
    private fun showMessageIfNeeded() {
        result.message?.let {
            showMessage(it)
        }
    }

    /**
     * An ERROR or WARNING type shows its own dialog and returns. A null type or any other type
     * falls through to showInfo, which runs only when the message is not empty.
     */
    private fun showMessage(message: CustomActionResultMessage) {
        message.type?.let {
            when (it) {
                ActionMessageType.ERROR -> {
                    scriptExecutorView.showError(message.header, message.content)
                    return
                }
                ActionMessageType.WARNING -> {
                    scriptExecutorView.showWarning(message.header, message.content)
                    return
                }
                else -> {
                }
            }
        }
        if (!message.isEmpty) {
            scriptExecutorView.showInfo(message.header, message.content)
        }
    }

    /**
     * Обрабатывает случай когда target NONE
     */
    private fun onTargetNone() {
        // When the result points at the view that is currently selected, the grid is refreshed in
        // place: only the redirect instance, by its CI id, if one is given, otherwise all
        // instances of the view. Any other case opens the target view.
        if (canRefreshCurrentView()) {
            result.instanceForRedirect?.let { instanceForRedirect ->
                scriptExecutorView.refreshInstance(
                    instanceForRedirect.getCiID()
                )
            } ?: scriptExecutorView.refreshViewInstances()
            return
        }
        openTargetView()
    }

    private fun onTargetView() {
        // Unlike NONE, this always refreshes the whole view and ignores instanceForRedirect.
        if (canRefreshCurrentView()) {
            scriptExecutorView.refreshViewInstances()
            return
        }
        openTargetView()
    }

    private fun canRefreshCurrentView(): Boolean {
        val actionResultViewId = result.viewID
        val currentViewId = scriptExecutorView.getSelectedViewId()
        // A null viewID never matches. For example, viewID 7 with selected view 7 gives true,
        // viewID 7 with selected 3 gives false, and viewID null gives false.
        return actionResultViewId != null && currentViewId == actionResultViewId
    }

    /**
     * MAP, MAP_CO2 and CALENDAR views open their own screens and return. Any other type, a null
     * type, or a failed view lookup falls back to openViewFragment.
     */
    private fun openTargetView() {
        getCustomViewForActionResult()?.let { customView ->
            customView.type?.let {
                when (it) {
                    CustomViewType.MAP -> {
                        CONavigationHelper.navigateToMap(server, result)
                        return
                    }
                    CustomViewType.MAP_CO2 -> {
                        CONavigationHelper.navigateToMapCo2(server, result)
                        return
                    }
                    CustomViewType.CALENDAR -> {
                        CONavigationHelper.navigateToUScheduler(server, result)
                        return
                    }
                    else -> {
                    }
                }
            }
        }
        openViewFragment()
    }

    private fun getCustomViewForActionResult(): CustomView? {
        val coID = result.coID
        val viewID = result.viewID
        return try {
            viewProvider.getResource(server, coID, viewID)
        } catch (ex: StatusException) {
            logger.toError(ex)
            null
        }
    }

    private fun openViewFragment() {
        // The 3 is only an initial capacity, and up to five keys are put. specified_view is left
        // out when viewID is null.
        val arguments = Bundle(3).apply {
            putString("server", server)
            putInt("view_co_id", result.coID)
            result.viewID?.let { putInt("specified_view", it) }
            putString(
                "view_conditions",
                getConditions(result)
            )
            putBoolean("from_actions_presenter", true)
        }
        val navigationPage = NavigationPage.Builder()
            .setArguments(arguments)
            .buildForClass(CustomInstancesFragment::class.java)
        navigationManager.navigateTo(navigationPage, false)
    }

    private fun getConditions(actionResult: CustomActionExecutionResult): String? {
        // In the CO1 configuration the raw conditions string is returned unchanged, and options is
        // ignored.
        if (ConfigHelper.isCo1()) {
            return actionResult.conditions
        }
        // options is parsed as JSON only when its text contains "filter". If the word appears only
        // inside a value and not as a key, the parse runs but null is returned.
        if (actionResult.options?.contains("filter") == true) {
            try {
                val mapFromJSON = Converter.mapFromJSON(
                    actionResult.options,
                    String::class.java, Any::class.java
                )
                if (mapFromJSON.containsKey("filter")) {
                    // The filter value is returned through toString, so an options string of
                    // {"filter":"x"} yields x.
                    return mapFromJSON["filter"].toString()
                }
            } catch (ex: JsonParseException) {
                // A JsonParseException is logged and null is returned, so the fragment opens with
                // no conditions.
                val message =
                    java.lang.String.format("getConditions parse error: %s", ex.message)
                logger.toError(message)
            }
        }
        return null
    }

    private fun onTargetForm() {
        // An unsaved result that carries an error message is handled like NONE. The view is
        // refreshed or reopened instead of opening a form.
        if (!result.saved && result.message?.type == ActionMessageType.ERROR) {
            onTargetNone()
            return
        }
        // Without instanceForRedirect, a FORM target does nothing beyond the message already
        // shown.
        if (result.instanceForRedirect != null) {
            val message = l10n.getStringFor(R.string.progress_please_wait)
            val tryToBuild = l10n.getStringFor(R.string.co_try_to_build)
            val rNaviation = Runnable {
                OpenFormTask(
                    result, scriptExecutorView, coProvider, navigationManager, server,
                    message, tryToBuild
                ).execute()
            }
            // The localized strings are resolved first. The task is then posted to the main
            // looper, so OpenFormTask is created and executed on the UI thread after the current
            // message finishes.
            Handler(Looper.getMainLooper()).post(rNaviation)
        }
    }

}
