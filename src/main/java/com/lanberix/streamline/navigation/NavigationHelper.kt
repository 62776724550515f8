/*
 * Declares the app's navigation operations, keyed either by a server name plus numeric ids or by
 * an action execution result. Suspend members must be called from a coroutine. Two default methods
 * let callers that cannot suspend start the suspend versions in a coroutine.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView
import com.lanberix.streamline.co.ui.uscheduler.USchedulerArgs
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.form.EmbeddedView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

interface NavigationHelper {
    suspend fun navigateToForm(server: String, coID: Int, ciID: Int)
    suspend fun navigateToForm(server: String, instance: CustomInstance)
    suspend fun navigateToCore(executionResult: CustomActionExecutionResult)
    suspend fun navigateToView(server: String, coID: Int, viewID: Int)
    suspend fun navigateToCore(result: CustomActionExecutionResult, formView : CustomFormView?)
    suspend fun navigateToCoreEvent(result: CustomActionExecutionResult, formView : CustomFormView?)
    suspend fun navigateToCoreReport(reportId: Int)

    fun navigateToCOMainMenu()
    /**
     * Launches in GlobalScope and returns at once, so the caller cannot wait for or cancel the
     * navigation, and an exception thrown by it is not returned to the caller.
     */
    @Deprecated(message = "from .java usage", replaceWith = ReplaceWith("suspend fun navigateToForm()"))
    fun navigateToFormAsync(server: String, coID: Int, ciID: Int) {
        GlobalScope.launch {
            navigateToForm(server, coID, ciID)
        }
    }
    /**
     * Same pattern as above; the third argument is forwarded as the view id.
     */
    @Deprecated(message = "from .java usage", replaceWith = ReplaceWith("suspend fun navigateToView()"))
    fun navigateToViewAsync(server: String, coID: Int, ciID: Int) {
        GlobalScope.launch {
            navigateToView(server, coID, ciID)
        }
    }
    fun navigateToMap(server: String, result: CustomActionExecutionResult)
    fun navigateToMapCo2(server: String, result: CustomActionExecutionResult)
    fun navigateToForm(server: String, actionResult: CustomActionExecutionResult,
                       additionalArgs: Bundle = Bundle.EMPTY
    )
    fun navigateToView(server: String, result: CustomActionExecutionResult)
    fun navigateToUScheduler(server: String, actionResult: CustomActionExecutionResult)
    fun navigateToUScheduler(schedulerArgs: USchedulerArgs)

    fun navigateBackToForm()

    suspend fun navigateToActivityDashboard(server: String, actionResult: CustomActionExecutionResult)

    /**
     * instanceFields is typed as the concrete java.util.ArrayList, so callers must pass that class
     * rather than any List.
     */
    fun navigateToEmbeddedPage(
        server: String,
        sectionTitle: String,
        embeddedView: EmbeddedView,
        customInstance: CustomInstance,
        instanceFields : java.util.ArrayList<CField>
    )
}
