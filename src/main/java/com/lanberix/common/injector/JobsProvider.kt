/*
 * Exposes job-related objects through the KoinComponent interface, so callers can reach them from
 * the Koin container without constructor injection. Creating a JobsProvider resolves nothing. Each
 * property asks Koin for its type the first time it is read, then keeps that instance for the rest
 * of this provider's life. Koin must therefore be started, with the relevant modules loaded,
 * before any property is read. A type with no definition in those modules fails at that first
 * read, not when the provider is created. Most scheduler properties sit next to a cleaner property
 * for the same job.
 */
package com.lanberix.common.injector

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.domain.usecase.AutoSaveJobCleaner
import com.lanberix.streamline.domain.usecase.AutoSaveJobScheduler
import com.lanberix.streamline.domain.usecase.COFullSyncJobCleaner
import com.lanberix.streamline.domain.usecase.COFullSyncJobScheduler
import com.lanberix.streamline.domain.usecase.CONotificationsJobCleaner
import com.lanberix.streamline.domain.usecase.CONotificationsJobScheduler
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobCleaner
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobScheduler
import com.lanberix.streamline.domain.usecase.JournalSyncJobCleaner
import com.lanberix.streamline.domain.usecase.JournalSyncJobScheduler
import com.lanberix.streamline.domain.usecase.JsJobsScheduler
import com.lanberix.streamline.domain.usecase.LogRequestJobCleaner
import com.lanberix.streamline.domain.usecase.LogRequestJobScheduler
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobCleaner
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobScheduler
import com.lanberix.streamline.domain.usecase.LoginJobCleaner
import com.lanberix.streamline.domain.usecase.LoginJobScheduler
import com.lanberix.streamline.domain.usecase.ModelSyncJobScheduler
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobCleaner
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobScheduler
import com.lanberix.streamline.domain.usecase.ResourceSyncJobCleaner
import com.lanberix.streamline.domain.usecase.ResourceSyncJobScheduler
import com.lanberix.streamline.domain.usecase.RestartMediaJobCleaner
import com.lanberix.streamline.domain.usecase.RestartMediaJobScheduler
import com.lanberix.streamline.domain.usecase.SafetyModeJobCleaner
import com.lanberix.streamline.domain.usecase.SafetyModeJobScheduler
import com.lanberix.streamline.domain.usecase.SendPositionsJobCleaner
import com.lanberix.streamline.domain.usecase.SendPositionsJobScheduler
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobCleaner
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobScheduler
import com.lanberix.streamline.domain.usecase.SyncJobCleaner
import com.lanberix.streamline.domain.usecase.SyncJobScheduler
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobCleaner
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobScheduler
import com.lanberix.streamline.domain.usecase.TicketsSyncJobCleaner
import com.lanberix.streamline.domain.usecase.TicketsSyncJobScheduler

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Gives access to the job manager and to all job schedulers and cleaners,
 * each lazily injected from the Koin root scope.
 */

@Global
@Deprecated("for using from core project")
class JobsProvider : KoinComponent {
    /**
     * Reading this property triggers the Koin lookup for JsJobsScheduler. Unlike most schedulers
     * below, it has no cleaner property in this class.
     */
    val jsJobsScheduler: JsJobsScheduler by inject()
    /**
     * Has its own lazy delegate, like every property here, so reading it does not create any
     * scheduler or cleaner.
     */
    val jobManager: JobManager by inject()
    val loginJobScheduler: LoginJobScheduler by inject()
    val loginJobCleaner: LoginJobCleaner by inject()
    /**
     * Model sync has only a scheduler property here. This class has no model sync cleaner.
     */
    val modelSyncJobScheduler: ModelSyncJobScheduler by inject()
    val checkNewVersionJobScheduler: CheckNewVersionJobScheduler by inject()
    val checkNewVersionJobCleaner: CheckNewVersionJobCleaner by inject()
    val coFullSyncJobScheduler: COFullSyncJobScheduler by inject()
    /**
     * The property name is shorter than its type name, so callers reach the COFullSyncJobCleaner
     * through coFullJobCleaner.
     */
    val coFullJobCleaner: COFullSyncJobCleaner by inject()
    val journalSyncJobScheduler: JournalSyncJobScheduler by inject()
    val journalJobCleaner: JournalSyncJobCleaner by inject()
    /**
     * The log-request queue job and the plain log-request job below are separate types. Each has
     * its own scheduler and cleaner property.
     */
    val logRequestQueueJobScheduler: LogRequestQueueJobScheduler by inject()
    val logRequestQueueJobCleaner: LogRequestQueueJobCleaner by inject()
    val logRequestJobScheduler: LogRequestJobScheduler by inject()
    val logRequestJobCleaner: LogRequestJobCleaner by inject()
    val nearSiteNotificationJobScheduler: NearSiteNotificationJobScheduler by inject()
    val nearSiteNotificationJobCleaner: NearSiteNotificationJobCleaner by inject()
    val restartMediaJobScheduler: RestartMediaJobScheduler by inject()
    val restartMediaJobCleaner: RestartMediaJobCleaner by inject()
    val safetyModeJobScheduler: SafetyModeJobScheduler by inject()
    val safetyModeJobCleaner: SafetyModeJobCleaner by inject()
    val autoSaveJobScheduler: AutoSaveJobScheduler by inject()
    val autoSaveJobCleaner: AutoSaveJobCleaner by inject()
    val syncJobScheduler: SyncJobScheduler by inject()
    val syncJobCleaner: SyncJobCleaner by inject()
    val sendPositionsJobScheduler: SendPositionsJobScheduler by inject()
    val sendPositionsJobCleaner: SendPositionsJobCleaner by inject()
    val settingsSyncFailedJobScheduler: SettingsSyncFailedJobScheduler by inject()
    val settingsSyncFailedJobCleaner: SettingsSyncFailedJobCleaner by inject()
    val resourceSyncJobScheduler: ResourceSyncJobScheduler by inject()
    val resourceSyncJobCleaner: ResourceSyncJobCleaner by inject()
    val ticketsAcknowledgeJobScheduler: TicketsAcknowledgeJobScheduler by inject()
    val ticketsAcknowledgeJobCleaner: TicketsAcknowledgeJobCleaner by inject()
    val ticketsSyncJobScheduler: TicketsSyncJobScheduler by inject()
    val ticketsSyncJobCleaner: TicketsSyncJobCleaner by inject()
    val coNotificationsJobScheduler: CONotificationsJobScheduler by inject()
    /**
     * The property name is coNcoNotificationsJobCleaner, exactly as written. It holds the
     * CONotificationsJobCleaner that sits alongside coNotificationsJobScheduler above.
     */
    val coNcoNotificationsJobCleaner: CONotificationsJobCleaner by inject()
}
