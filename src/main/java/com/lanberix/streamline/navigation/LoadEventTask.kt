/*
 * Loads an Event for the record in a CustomActionExecutionResult, then opens it or explains why it
 * can't. doInBackground looks in the local database first and falls back to the server, keeping
 * the result in the event field. When a callback script is present, it also attaches a
 * COToCoreRelation to the stored copy and saves it. onCompleted reads that field and routes by
 * event state, and onInterrupted turns a StatusException into an error toast.
 */
package com.lanberix.streamline.navigation

import android.text.TextUtils

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.providers.entities.COToCoreRelation
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.EventProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.EventProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.model.Event
import com.lanberix.streamline.ui.dialog.BaseProgressDialog
import com.lanberix.streamline.utils.DateUtils

/**
 * formView may be null; it is passed unchanged into the COToCoreRelation together with the
 * callback script.
 */
class LoadEventTask(private val result: CustomActionExecutionResult, private val formView: CustomFormView?) :
    BaseProgressDialog(LoggerFactory.getLogger(LoadEventTask::class.java),
        DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java),
        DependencyInjector.getInstance(DialogProviderImpl::class.java)) {

    /**
     * Written only by doInBackground and read by onCompleted; stays null when neither the database
     * nor the server returns an event, which leads to the Event not found toast.
     */
    private var event: Event? = null
    /**
     * Providers are resolved lazily, so the injector is queried only the first time each one is
     * used.
     */
    private val eventProvider: EventProvider by lazy { DependencyInjector.getInstance(EventProviderImpl::class.java) }
    private val toastProvider: ToastProvider by lazy { DependencyInjector.getInstance(ToastProviderImpl::class.java) }
    private val l10n: L10NProvider by lazy { DependencyInjector.getInstance(L10NProviderImpl::class.java) }
    private val deviceManager: DeviceManager by lazy {DependencyInjector.getInstance(DeviceManagerImpl::class.java)}

    @Throws(StatusException::class)
    override suspend fun doInBackground() {
        event = eventProvider.findEventInDB(result.coreTableRecord)
        // The server is asked only when the local lookup returns null.
        if (event == null) {
            event = eventProvider.findEventOnServer(result.coreTableRecord)
        }
        // Without a callback script there is nothing to link, so the event is kept exactly as it
        // was found.
        if (TextUtils.isEmpty(result.callbackScript)) return
        // Link the stored event to the form callback script
        try {
            // The record is read from the database again rather than reusing event, so the
            // relation is saved onto the stored row even when event came from the server.
            val stored = eventProvider.findEventInDB(result.coreTableRecord)
            stored.coRelation = COToCoreRelation(formView, result.callbackScript)
            eventProvider.saveEventToDB(stored)
            // Copies the relation onto the in-memory event, so openEvent sees it without another
            // read.
            event?.coRelation = stored.coRelation
        } catch (      e: Exception) {
            // Any failure while linking is logged and swallowed, and the event already found is
            // still opened.
            logger.toError(e)
        }
    }


    override suspend fun onCompleted() {
        event?.let { openEvent(it) }
                ?: toastProvider.showError("Event not found")
    }

    private suspend fun openEvent(event: Event) {
        // The link is recorded before any branch, so it is set even when only a warning is shown.
        eventProvider.putLinkToCoreEvent(event)
        // A report still sending only warns. A sent report or closed event opens its report only
        // when its start time is today or yesterday against deviceManager.currentRealDate; an
        // event started two days ago gets the report-has-sent warning instead. Any other state
        // compiles and opens the event.
        if (event.state === Event.State.REPORT_SENDING) {
            val message: String = l10n.getStringFor(R.string.warning_report_is_being_sent)
            toastProvider.showWarning(message)
        } else if (event.state === Event.State.REPORT_SENT || event.isClosed()) {
            if (DateUtils.isTodayOrYesterday(event.startTime , deviceManager.currentRealDate)) {
                OpenReportByEventTask(event).execute()
            } else {
                val message: String = l10n.getStringFor(R.string.warning_report_has_sent)
                toastProvider.showWarning(message)
            }
        } else {
            CompileAndOpenEventProcess(event).execute()
        }
    }

    override fun onInterrupted(statusException: StatusException?) {
        // An old-session status shows no toast; a null exception or any other status shows its
        // message, or Error when the message is null.
        if (null == statusException || statusException.status != ResponseStatusProvider.CODE_OLD_SESSION) {
            toastProvider.showError(statusException?.message ?: "Error")
        }
    }
}
