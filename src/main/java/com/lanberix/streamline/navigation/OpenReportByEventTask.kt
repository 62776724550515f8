/*
 * Loads the report for one event and then opens OldReportDetailsFragment for it, with the event id
 * as the page argument. If no report is found by event id, it loads the old reports for the
 * event's activity instead. The class is a BaseProgressDialog, and its progress message is set
 * during construction. Every provider comes from DependencyInjector: the localization provider is
 * fetched fresh on each read, and the others are created once on first use. Any interruption shows
 * an error toast, except one with the old-session status.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ReportProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ReportProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.model.Event
import com.lanberix.streamline.ui.dialog.BaseProgressDialog
import com.lanberix.streamline.ui.fragments.OldReportDetailsFragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Opens the report by the event id.
 */
internal class OpenReportByEventTask(
    private val event: Event
): BaseProgressDialog(
    LoggerFactory.getLogger(OpenReportByEventTask::class.java),
    DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
    DependencyInjector.getInstance(DialogProviderImpl::class.java)
) {
    // Resolved from the injector on every access
    private val l10n : L10NProvider by object : ReadOnlyProperty<Any?, L10NProvider> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): L10NProvider =
            DependencyInjector.getInstance(L10NProviderImpl::class.java)
    }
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

    /**
     * Runs during construction, so the localization provider is looked up before any background
     * work starts.
     */
    init {
        setMessage(l10n.getStringFor(R.string.progress_getting_old_reports))
    }

    override suspend fun doInBackground() {
        try {
            reportProvider.getReportByEventId(event.id)
        } catch (e: NoSuchElementException) {
            // Only a NoSuchElementException from the event-id lookup counts as "not synced yet".
            // Any other exception propagates out of doInBackground unchanged.
            logger.toTrace("Report is not synced yet, getting old reports...")

            // A siteID of -1 selects the lookup by activity alone. Any other value narrows the
            // lookup by both site and activity.
            if (event.siteID == -1) {
                reportProvider.getOldReportsByActivity(event.activity.id)
            } else {
                reportProvider.getOldReportsBy(event.siteID, event.activity.id)
            }
        }
    }

    override suspend fun onCompleted() {
        // The event stops being marked new once its report is opened.
        if (event.isNew) {
            event.setIsNew(false)
        }

        // The page gets the event id under event_id, not a report id, even when only old reports
        // were loaded.
        val args = Bundle(1).apply {
            putInt("event_id", event.id)
        }
        val navigationPage = NavigationPage.Builder().setArguments(args)
                .buildForClass(OldReportDetailsFragment::class.java)
        navigationManager.navigateTo(navigationPage)
    }

    override fun onInterrupted(statusException: StatusException?) {
        // Status 6 is not reported to the user
        if (statusException?.status != ResponseStatusProvider.CODE_OLD_SESSION) {
            // A null statusException still reaches this line, because its null status differs from
            // CODE_OLD_SESSION. In that case, or when the message is null, the toast shows the
            // fixed text "Error".
            val message = statusException?.message ?: "Error"
            toastProvider.showError(message)
        }
    }
}
