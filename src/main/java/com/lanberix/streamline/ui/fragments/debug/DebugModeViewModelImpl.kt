/*
 * Backs a debug screen where the user starts sync actions by hand. A forced meta sync for one CO
 * is a two-step flow. selectCOForSyncMeta loads the local CO list for the default host, stores
 * that list and the host, then emits a view state so the screen shows a picker. forceSyncCoMeta
 * then syncs the chosen CO against the stored host. Both meta sync paths share the
 * coMetaSyncInProgress flag: it is set before a worker thread starts and cleared in that thread's
 * finally block. The remaining actions just run job objects on a raw thread or in GlobalScope, not
 * tied to this view model's lifecycle.
 */
package com.lanberix.streamline.ui.fragments.debug

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.lanberix.streamline.R
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_js.JSUserHelper
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.data.job.ModelSyncJob
import com.lanberix.streamline.data.manager.job.task.CONotificationsJob
import com.lanberix.streamline.data.manager.job.task.JournalSyncJob
import com.lanberix.streamline.data.manager.job.task.SendPositionsJob
import com.lanberix.streamline.data.manager.job.task.SyncJob
import com.lanberix.streamline.data.manager.job.task.TicketsAcknowledgeJob
import com.lanberix.streamline.data.manager.job.task.TicketsSyncJob
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.global_scripts.GlobalScriptsSynchronizer
import com.lanberix.streamline.ui.fragments.SingleLiveEvent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DebugModeViewModelImpl(
    application: Application,
    private val coProvider: COProvider,
    private val multiServerProvider: MultiServerProvider,
    private val toastProvider: ToastProvider,
    private val log: Logger,
    private val l10N: L10NProvider,
    private val globalScriptsSynchronizer: GlobalScriptsSynchronizer,
) : DebugModeViewModel(application) {

    /**
     * Set only by selectCOForSyncMeta; both observeViewState overloads register observers on this
     * same event.
     */
    private val viewState: SingleLiveEvent<DebugModeViewState> = SingleLiveEvent()

    /**
     * Filled by selectCOForSyncMeta; reading it before that coroutine has run throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var customObjects: List<CustomObject>

    // Host whose CO list was loaded for the forced meta sync dialog
    private lateinit var server: String

    override fun observeViewState(
        owner: LifecycleOwner,
        onChanged: (DebugModeViewState) -> Unit
    ) {
        // Wraps the lambda in an Observer and delegates to the other overload, so both entry
        // points observe the same viewState.
        observeViewState(owner, Observer { state: DebugModeViewState -> onChanged(state) })
    }

    override fun observeViewState(
        owner: LifecycleOwner,
        observer: Observer<DebugModeViewState>
    ) {
        this.viewState.observe(owner, observer)
    }

    override fun selectCOForSyncMeta() {
        viewModelScope
            .launch {
                // The host is captured here and reused by forceSyncCoMeta, so the picked coId is
                // synced against the host its list came from.
                server = multiServerProvider.defaultHost
                val customObjectList = coProvider.getLocalCOList(server)
                customObjects = customObjectList
                // The state is set after customObjects is assigned, so an observer that opens the
                // dialog already sees the loaded list.
                viewState.value = DebugModeViewState.SHOW_SELECT_CO_FOR_FORCE_SYNC_DIALOG
            }
    }

    @Volatile
    private var coMetaSyncInProgress = false

    /**
     * Precondition: selectCOForSyncMeta must have completed, otherwise reading the lateinit server
     * throws.
     */
    override fun forceSyncCoMeta(coId: Int) {
        if (coMetaSyncInProgress) {
            toastProvider.showWarning(l10N.getStringFor(R.string.toast_sync_co_meta_data_currently_in_progress))
            return
        }
        toastProvider.showInfo(l10N.getStringFor(R.string.toast_sync_co_meta_data_started))
        // Set before the thread starts, so a second call right after this one hits the warning
        // branch.
        coMetaSyncInProgress = true
        syncCOFullMetaData(coId, server)
    }

    private fun syncCOFullMetaData(coId: Int, server: String) {
        Thread {
            // Only StatusException gets logged and toasted, but the finally block clears the flag
            // on every exit, so later syncs are not blocked.
            try {
                coProvider.syncFullMetaData(coId, server)
                // Runs only if syncFullMetaData returned without throwing.
                globalScriptsSynchronizer.syncAsync(server)
                toastProvider.showInfo(l10N.getStringFor(R.string.toast_sync_co_meta_data_ended))
            } catch (statusException: StatusException) {
                log.toError(statusException)
                toastProvider.showError(statusException.message)
            } finally {
                coMetaSyncInProgress = false
            }
        }.start()
    }

    override fun syncMetaForAllCOs() {
        if (coMetaSyncInProgress) {
            toastProvider.showWarning(l10N.getStringFor(R.string.toast_sync_co_meta_data_currently_in_progress))
            return
        }
        toastProvider.showInfo(l10N.getStringFor(R.string.toast_sync_co_meta_data_started))
        coMetaSyncInProgress = true
        startSyncMetaForAllCOs()
    }

    private fun startSyncMetaForAllCOs() {
        Thread {
            try {
                // Reads defaultHost on each use instead of the stored server, so this path does
                // not depend on selectCOForSyncMeta. The user instance is synced first, then all
                // CO meta, then global scripts. A StatusException skips the remaining steps.
                JSUserHelper.syncUserInstance(multiServerProvider.defaultHost)
                coProvider.syncFullMetaData(multiServerProvider.defaultHost)
                globalScriptsSynchronizer.syncAsync(multiServerProvider.defaultHost)
                toastProvider.showInfo(l10N.getStringFor(R.string.toast_sync_co_meta_data_ended))
            } catch (statusException: StatusException) {
                log.toError(statusException)
                toastProvider.showError(statusException.message)
            } finally {
                coMetaSyncInProgress = false
            }
        }.start()
    }

    /**
     * No in-progress flag and no toast here, so repeated calls can start overlapping runs.
     */
    override fun syncCORecords() {
        Thread {
            val modelSyncJob = ModelSyncJob()
            modelSyncJob.execute(null)
        }.start()
    }

    override fun syncCOJournals() {
        GlobalScope.launch {
            val journalSyncJob = JournalSyncJob()
            journalSyncJob.execute(null)
        }
    }

    override fun syncCOScheduler() {
        // The toast reports that the jobs were scheduled, not that they finished.
        toastProvider.showInfo(l10N.getStringFor(R.string.toast_sync_scheduler_scheduled))
        GlobalScope.launch {
            syncSchedulerTasks()
        }
    }

    /**
     * Runs the four jobs in sequence in one coroutine; an exception from one of them stops the
     * ones after it.
     */
    private fun syncSchedulerTasks() {
        syncCONotifications()
        syncScheduler()
        syncTickets()
        syncTicketsAcknowledge()
    }

    private fun syncCONotifications() {
        val job = CONotificationsJob()
        job.execute(null)
    }

    private fun syncScheduler() {
        val job = SyncJob()
        job.execute(null)
    }

    private fun syncTickets() {
        val job = TicketsSyncJob()
        job.execute(null)
    }

    private fun syncTicketsAcknowledge() {
        val job = TicketsAcknowledgeJob()
        job.execute(null)
    }

    override fun sendPosition() {
        GlobalScope.launch {
            val job = SendPositionsJob()
            job.execute(null)
        }
    }
}
