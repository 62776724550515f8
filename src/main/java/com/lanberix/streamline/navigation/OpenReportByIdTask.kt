/*
 * Loads a report by its id and then opens OldReportDetailsFragment, passing that id under the
 * report_id key. It is a BaseProgressDialog built from the same injected pieces as the event-based
 * task. It has no fallback lookup and sets no progress message here. Its providers are resolved
 * lazily from DependencyInjector. Any interruption shows an error toast, except one with the
 * old-session status.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.ReportProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.ReportProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.ui.dialog.BaseProgressDialog
import com.lanberix.streamline.ui.fragments.OldReportDetailsFragment

/**
 * Opens the report by the id.
 */
internal class OpenReportByIdTask(
    private val reportId: Int
): BaseProgressDialog(
    LoggerFactory.getLogger(OpenReportByIdTask::class.java),
    DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
    DependencyInjector.getInstance(DialogProviderImpl::class.java)
) {
    /**
     * Created on the first call and reused for the lifetime of this task.
     */
    private val reportProvider : ReportProvider by lazy {
        DependencyInjector.getInstance(ReportProviderImpl::class.java)
    }
    private val navigationManager : NavigationManager by lazy {
        DependencyInjector.getInstance(NavigationManager::class.java)
    }
    private val toastProvider : ToastProvider by lazy {
        DependencyInjector.getInstance(ToastProviderImpl::class.java)
    }

    override suspend fun doInBackground() {
        // Nothing is caught here, so a missing or failing report propagates out of doInBackground.
        reportProvider.getReportByReportId(reportId)
    }

    override suspend fun onCompleted() {
        // Bundle(1) only sizes the bundle for its single argument.
        val args = Bundle(1).apply {
            putInt("report_id", reportId)
        }
        val navigationPage = NavigationPage.Builder().setArguments(args)
            .buildForClass(OldReportDetailsFragment::class.java)
        navigationManager.navigateTo(navigationPage)
    }

    override fun onInterrupted(statusException: StatusException?) {
        // Status 6 is not reported to the user
        if (statusException?.status != ResponseStatusProvider.CODE_OLD_SESSION) {
            // A null statusException passes the check above, since its null status is not
            // CODE_OLD_SESSION. It then produces the fixed text "Error", as does a null message.
            val message = statusException?.message ?: "Error"
            toastProvider.showError(message)
        }
    }

}
