/*
 * Runs behind a progress dialog: it prepares the object named by an action result's redirect
 * instance and then opens that instance in the custom-fields form. doInBackground calls
 * tryToBuildCO with the instance's coID and the server. On success onCompleted builds the argument
 * bundle and navigates. A StatusException instead leads to onInterrupted, which shows its message
 * through scriptExecutorView.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.os.Bundle
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.navigation.NavigationPage
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog

class OpenFormTask(
    private val actionExecuteResult: CustomActionExecutionResult,
    private val scriptExecutorView: ScriptExecutorView,
    private val coProvider: COProvider,
    private val navigationManager: NavigationManager,
    private val server: String,
    message: String,
    title: String
) : ProgressTaskDialog(message, title) {

    @Throws(StatusException::class)
    override fun doInBackground() {
        coProvider.tryToBuildCO(actionExecuteResult.instanceForRedirect.coID, server)
    }

    override fun onCompleted() {
        navigateToForm(actionExecuteResult)
    }

    private fun navigateToForm(result: CustomActionExecutionResult) {
        // The 15 is only an initial capacity hint for the Bundle, not a limit on its keys.
        val bundle = Bundle(15).apply {
            putString("server", server)
            putSerializable("form_instance", result.instanceForRedirect)

            // viewID, field and readOnly are added only when non-null, so the form sees a missing
            // key, not a default value.
            result.viewID?.let {
                putInt("view_id", it)
            }
            result.field?.let {
                putString("target_field", it)
            }

            // This flag is set on every bundle built here.
            putBoolean("from_actions_presenter", true)
            putString("form_tab", result.tab)
            result.readOnly?.let {
                putBoolean("read_only_mode", it)
            }
        }
        val navigationPage = NavigationPage.Builder()
            .setArguments(bundle)
            .buildForClass(CustomFieldsFragment::class.java)
        navigationManager.navigateTo(navigationPage, false)
    }

    override fun onInterrupted(statusException: StatusException) {
        // A StatusException with no message is shown as an empty string.
        scriptExecutorView.showError(statusException.message ?: "")
    }
}
