/*
 * Prepares an event in the background behind a progress dialog and then opens it in the event
 * screen. The background step checks whether the event starts on a day and year other than the
 * device's current real date. If it does, the event is moved to start now, keeping its length. The
 * event is then marked as not new, updated from its template and filled with local data. On
 * success, the event's partial flag is saved to config and the screen is opened with the event id.
 * On interruption, an error toast is shown, except for an old-session status.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.CompilationProvider
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.EventProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.EventProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.TemplateHelper
import com.lanberix.streamline.core.model.Event
import com.lanberix.streamline.ui.dialog.BaseProgressDialog
import com.lanberix.streamline.ui.fragments.EventFragment
import com.lanberix.streamline.utils.DateUtils
import java.sql.SQLException
import java.util.Date

internal class CompileAndOpenEventProcess(private val event: Event) :
    BaseProgressDialog(
        LoggerFactory.getLogger(CompileAndOpenEventProcess::class.java),
        DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
        DependencyInjector.getInstance(DialogProviderImpl::class.java)
    ) {
    /**
     * Config key under which onCompleted records whether the event is partial.
     */
    private val KEY_PUNCH_LIST_AVAILABLE = "punch_list_available"

    /**
     * Each dependency is resolved lazily, so the injector is asked only when a hook first uses it,
     * not when the dialog is constructed.
     */
    private val eventProvider: EventProvider by lazy {
        DependencyInjector.getInstance(EventProviderImpl::class.java)
    }

    private val deviceManager: DeviceManager by lazy {
        DependencyInjector.getInstance(DeviceManagerImpl::class.java)
    }

    private val compilationProvider: CompilationProvider by lazy {
        DependencyInjector.getInstance(CompilationProviderImpl::class.java)
    }

    private val configProvider: ConfigProvider by lazy {
        DependencyInjector.getInstance(ConfigProviderImpl::class.java)
    }

    private val navigationManager: NavigationManager by lazy {
        DependencyInjector.getInstance(NavigationManager::class.java)
    }

    private val toastProvider: ToastProvider by lazy {
        DependencyInjector.getInstance(ToastProviderImpl::class.java)
    }

    private val l10n: L10NProvider by lazy {
        DependencyInjector.getInstance(L10NProviderImpl::class.java)
    }

    init {
        setMessage("Please wait, sync template")
    }

    override suspend fun doInBackground() {
        // Only the calendar day and year are compared, so an event earlier or later today keeps
        // its original times.
        if (!DateUtils.isDayAndYearSame(event.startTime, deviceManager.currentRealDate)) {
            logger.toTrace("Event is scheduled not for today, update and do it now")
            doItNow(event)
        }
        // Runs after any rescheduling, so the template update and local completion see the new
        // start and end.
        event.setIsNew(false)
        TemplateHelper.updateEventWithTemplate(event, compilationProvider, eventProvider)
        eventProvider.completeEventWithLocalData(event)
    }

    private fun doItNow(event: Event) {
        // The duration is kept: an event from 9:00 to 10:30 lasts 90 minutes, so at 14:00 it
        // becomes 14:00 to 15:30.
        val duration = event.endTime.time - event.startTime.time
        val start = deviceManager.currentRealDate
        val end = Date(start.time + duration)
        event.startTime = start
        event.endTime = end
        // Offline-created events are relocated through moveEvent with the new times, while other
        // events are saved with updateEvent.
        if (event.isCreatedInOffline) {
            eventProvider.moveEvent(event, start, end)
        } else {
            try {
                eventProvider.updateEvent(event)
            } catch (e: SQLException) {
                logger.toError(e)
                // The database error is wrapped in a local-error StatusException, which
                // onInterrupted turns into the template compilation message.
                throw StatusException(e.message, ResponseStatusProvider.CODE_LOCAL_ERROR)
            }
        }
    }

    override suspend fun onCompleted() {
        // Saved before navigating.
        configProvider.putBoolean(KEY_PUNCH_LIST_AVAILABLE, event.isPartial)

        // Capacity 1 matches the single id argument that EventFragment receives.
        val args = Bundle(1)
        args.putInt("id", event.id)
        val page = NavigationPage.Builder()
            .setArguments(args)
            .buildForClass(EventFragment::class.java)
        navigationManager.navigateTo(page)
    }

    override fun onInterrupted(statusException: StatusException?) {
        logger.toError(statusException?.message ?: "Error")

        // An old session is only logged and shows no toast.
        if (statusException?.status == ResponseStatusProvider.CODE_OLD_SESSION) {
            return
        }

        // A null exception or any status other than no-internet falls to the generic template
        // compilation error.
        val errorStrId = when (statusException?.status) {
            ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE -> R.string.error_internet_not_available
            else -> R.string.error_template_compilation
        }

        toastProvider.showError(l10n.getStringFor(errorStrId))
    }
}
