/*
 * Registers the application's use cases, job schedulers and job cleaners with Koin, so consumers
 * can ask the container for an interface type and receive one shared implementation. Each binding
 * is a `single`: the instance is built the first time it is resolved, and the same object is
 * returned afterwards. Every binding except the tickets-acknowledge scheduler hands construction
 * to a separate builder function, which receives the resolving scope and the caller's parameters.
 * Every job group pairs a scheduler with a cleaner, except model sync, which binds only a
 * scheduler.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItem
import com.lanberix.streamline.co_core.adapter.SyncRecordUseCaseDefault
import com.lanberix.streamline.core.adapter.FirstEverStartUseCaseDefault
import com.lanberix.streamline.data.job.StopTurnedOffBackgroundJobsDefault
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorImpl
import com.lanberix.streamline.domain.global_scripts.GlobalScriptsSynchorinzerImpl
import com.lanberix.streamline.domain.global_scripts.GlobalScriptsSynchronizer
import com.lanberix.streamline.domain.uscheduler.eventsRetriever.USchedulerEventsRetriever
import com.lanberix.streamline.domain.uscheduler.eventsRetriever.USchedulerEventsRetrieverDefault
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendRetriever
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendRetrieverDefault
import com.lanberix.streamline.domain.usecase.AutoSaveJobCleaner
import com.lanberix.streamline.domain.usecase.AutoSaveJobCleanerDefault
import com.lanberix.streamline.domain.usecase.AutoSaveJobScheduler
import com.lanberix.streamline.domain.usecase.AutoSaveJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase
import com.lanberix.streamline.domain.usecase.COFullSyncJobCleaner
import com.lanberix.streamline.domain.usecase.COFullSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.COFullSyncJobScheduler
import com.lanberix.streamline.domain.usecase.COFullSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.CONotificationsJobCleaner
import com.lanberix.streamline.domain.usecase.CONotificationsJobCleanerDefault
import com.lanberix.streamline.domain.usecase.CONotificationsJobScheduler
import com.lanberix.streamline.domain.usecase.CONotificationsJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobCleaner
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobCleanerDefault
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobScheduler
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.ConnectToDatabaseUseCase
import com.lanberix.streamline.domain.usecase.ConnectToDatabaseUseCaseDefault
import com.lanberix.streamline.domain.usecase.FirstEverStartUseCase
import com.lanberix.streamline.domain.usecase.JournalSyncJobCleaner
import com.lanberix.streamline.domain.usecase.JournalSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.JournalSyncJobScheduler
import com.lanberix.streamline.domain.usecase.JournalSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.JsJobsScheduler
import com.lanberix.streamline.domain.usecase.JsJobsSchedulerDefault
import com.lanberix.streamline.domain.usecase.LogRequestJobCleaner
import com.lanberix.streamline.domain.usecase.LogRequestJobCleanerDefault
import com.lanberix.streamline.domain.usecase.LogRequestJobScheduler
import com.lanberix.streamline.domain.usecase.LogRequestJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobCleaner
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobCleanerDefault
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobScheduler
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.LoginJobCleaner
import com.lanberix.streamline.domain.usecase.LoginJobCleanerDefault
import com.lanberix.streamline.domain.usecase.LoginJobScheduler
import com.lanberix.streamline.domain.usecase.LoginJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.ModelSyncJobScheduler
import com.lanberix.streamline.domain.usecase.ModelSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobCleaner
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobCleanerDefault
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobScheduler
import com.lanberix.streamline.domain.usecase.NearSiteNotificationJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.ResourceSyncJobCleaner
import com.lanberix.streamline.domain.usecase.ResourceSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.ResourceSyncJobScheduler
import com.lanberix.streamline.domain.usecase.ResourceSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.RestartMediaJobCleaner
import com.lanberix.streamline.domain.usecase.RestartMediaJobCleanerDefault
import com.lanberix.streamline.domain.usecase.RestartMediaJobScheduler
import com.lanberix.streamline.domain.usecase.RestartMediaJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SafetyModeJobCleaner
import com.lanberix.streamline.domain.usecase.SafetyModeJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SafetyModeJobScheduler
import com.lanberix.streamline.domain.usecase.SafetyModeJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SendPositionsJobCleaner
import com.lanberix.streamline.domain.usecase.SendPositionsJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SendPositionsJobScheduler
import com.lanberix.streamline.domain.usecase.SendPositionsJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobCleaner
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobScheduler
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.StopTurnedOffBackgroundJobs
import com.lanberix.streamline.domain.usecase.SyncJobCleaner
import com.lanberix.streamline.domain.usecase.SyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.SyncJobScheduler
import com.lanberix.streamline.domain.usecase.SyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SyncRecordUseCase
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobCleaner
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobCleanerDefault
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobScheduler
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.TicketsSyncJobCleaner
import com.lanberix.streamline.domain.usecase.TicketsSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.TicketsSyncJobScheduler
import com.lanberix.streamline.domain.usecase.TicketsSyncJobSchedulerDefault
import com.lanberix.streamline.service.BackgroundTaskPreExecuteUseCaseDefault
import com.lanberix.streamline.usecase.LocationChangedAndroidCase
import com.lanberix.streamline.usecase.LocationChangedAndroidCaseDefault

import com.lanberix.common.log.LoggerFactory
import org.koin.dsl.module


  /**
   * These declarations take effect only once this module is among those loaded into Koin, and
   * being internal it can be referenced only from within the same Kotlin module. Singles are
   * created lazily, so the order of lines below does not set construction order: an instance is
   * built when something first resolves it, and its builder's own get() calls build its
   * dependencies at that moment.
   */
  internal val useCaseModule = module {

    // In each lambda `this` is the Koin scope and `it` is the ParametersHolder supplied by the
    // caller, and both are forwarded so the builder can resolve dependencies and read parameters.
    // The type argument is the lookup key, and the builder's return type must be assignable to it
    // for the module to compile. Because the result is cached, parameters matter only on the first
    // resolution: if the first get passes parametersOf(a) and a later one passes parametersOf(b),
    // both callers receive the instance built with a.
    single<ConnectToDatabaseUseCase> { ConnectToDatabaseUseCaseDefinition(this, it) }
    // === USCHEDULER ===
    single<USchedulerEventsRetriever> { USchedulerEventsRetrieverFactory(this, it) }
    // The binding is registered under its interface, so a consumer asking for an implementation
    // class instead would not find it here; the same holds for every typed binding in this module.
    single<LegendRetriever> { LegendRetrieverDefinition(this, it) }
    // === CO Core ===
    single<SyncRecordUseCase> { SyncRecordUseCaseDefinition(this, it) }
    // === CO - JS ===
    single<StopTurnedOffBackgroundJobs> { StopTurnedOffBackgroundJobsDefaultFactory(this, it) }
    // These three bindings are separate singletons; if one needs another, its builder resolves it
    // through get() at construction time, not through the order of these lines.
    single<JsJobsScheduler> { JsJobsSchedulerDefinition(this, it) }
    single<BackgroundTaskPreExecuteUseCase> { BackgroundTaskPreExecuteDefinition(this, it) }
    // === Login ===
    single<LoginJobScheduler> { LoginJobSchedulerDefinition(this, it) }
    // Scheduler and cleaner are registered under distinct types and resolved independently, so
    // swapping the implementation for one leaves the other unchanged; this holds for each
    // scheduler and cleaner pair below.
    single<LoginJobCleaner> { LoginJobCleanerDefinition(this, it) }
    // === Model Sync ===
    single<ModelSyncJobScheduler> { ModelSyncJobSchedulerDefinition(this, it) }
    // === Check New Version ===
    single<CheckNewVersionJobScheduler> { CheckNewVersionJobSchedulerFactory(this, it) }
    single<CheckNewVersionJobCleaner> { CheckNewVersionJobCleanerFactory(this, it) }
    // === FULL SYNC ===
    single<COFullSyncJobScheduler> { COFullSyncJobSchedulerFactory(this, it) }
    single<COFullSyncJobCleaner> { COFullSyncJobCleanerFactory(this, it) }
    // === Notifications ===
    single<CONotificationsJobScheduler> { CONotificationsJobSchedulerFactory(this, it) }
    single<CONotificationsJobCleaner> { CONotificationsJobCleanerFactory(this, it) }
    // === JOURNAL ===
    single<JournalSyncJobScheduler> { JournalSyncJobSchedulerFactory(this, it) }
    single<JournalSyncJobCleaner> { JournalSyncJobCleanerFactory(this, it) }
    // === Request Queue ===
    single<LogRequestQueueJobScheduler> { LogRequestQueueJobSchedulerFactory(this, it) }
    // The queue cleaner uses a Definition-named builder while its scheduler uses a Factory-named
    // one; both are called with the same scope-and-parameters shape, so the suffix changes nothing
    // at this call site.
    single<LogRequestQueueJobCleaner> { LogRequestQueueJobCleanerDefinition(this, it) }

    // Log request jobs bind their own scheduler and cleaner types, distinct from the queue pair
    // above, so resolving one never yields the other.
    single<LogRequestJobScheduler> { LogRequestJobSchedulerDefinition(this, it) }
    single<LogRequestJobCleaner> { LogRequestJobCleanerDefinition(this, it) }
    // === SafetyMode ===
    single<NearSiteNotificationJobScheduler> { NearSiteNotificationJobSchedulerDefinition(this, it) }
    single<NearSiteNotificationJobCleaner> { NearSiteNotificationJobCleanerDefinition(this, it) }
    // Near-site notification, media restart and safety mode each get their own scheduler and
    // cleaner pair under this heading; no instance is shared among them.
    single<RestartMediaJobScheduler> { RestartMediaJobSchedulerDefinition(this, it) }
    single<RestartMediaJobCleaner> { RestartMediaJobCleanerDefinition(this, it) }
    single<SafetyModeJobScheduler> { SafetyModeJobSchedulerDefinition(this, it) }
    single<SafetyModeJobCleaner> { SafetyModeJobCleanerDefinition(this, it) }
    // === AutoSave ===
    single<AutoSaveJobScheduler> { AutoSaveJobSchedulerDefinition(this, it) }
    single<AutoSaveJobCleaner> { AutoSaveJobCleanerDefinition(this, it) }
    // == Sync ===
    single<SyncJobScheduler> { SyncJobSchedulerDefinition(this, it) }
    single<SyncJobCleaner> { SyncJobCleanerDefinition(this, it) }
    // == Send Positions ===
    single<SendPositionsJobScheduler> { SendPositionsJobSchedulerDefinition(this, it) }
    single<SendPositionsJobCleaner> { SendPositionsJobCleanerDefinition(this, it) }
    // == Sync Failed ===
    single<SettingsSyncFailedJobScheduler> { SettingsSyncFailedJobSchedulerDefinition(this, it) }
    single<SettingsSyncFailedJobCleaner> { SettingsSyncFailedJobCleanerDefinition(this, it) }
    // == Resource Sync ===
    single<ResourceSyncJobScheduler> { ResourceSyncJobSchedulerDefinition(this, it) }
    single<ResourceSyncJobCleaner> { ResourceSyncJobCleanerDefinition(this, it) }
    // == Acknowledge Sync ===
    single<TicketsAcknowledgeJobScheduler> {
      // This scheduler is built inline instead of through a builder, and it ignores the caller's
      // parameters. The two get() calls resolve the constructor's first two parameter types from
      // the container, so both must be bound in some loaded module, or the first resolution of
      // this scheduler throws. The logger is created once per singleton and tagged with the
      // implementation class.
      TicketsAcknowledgeJobSchedulerDefault(
        get(), get(), LoggerFactory.getLogger(TicketsAcknowledgeJobSchedulerDefault::class.java)
      )
    }
    // The matching cleaner goes back to the builder-function pattern, so it receives the scope and
    // parameters just as the other bindings do.
    single<TicketsAcknowledgeJobCleaner> { TicketsAcknowledgeJobCleanerDefaultFactory(this, it) }
    // == Tickets Sync ===
    single<TicketsSyncJobScheduler> { TicketsSyncJobSchedulerDefaultFactory(this, it) }
    single<TicketsSyncJobCleaner> { TicketsSyncJobCleanerDefaultFactory(this, it) }
    // == First Ever Start ===
    single<FirstEverStartUseCase> { FirstEverStartUseCaseDefaultFactory(this, it) }
    // ==== Global Scripts ===
    single<GlobalScriptsSynchronizer> { GlobalScriptsSynchorinzerImplFactory(this, it) }
    // Synchronizer and executor are separate singletons, and a consumer needing both resolves each
    // by its own interface.
    single<GlobalScriptExecutor> { GlobalScriptExecutorImplFactory(this, it) }
    // == Android ==
    single<LocationChangedAndroidCase> { LocationChangedAndroidCaseDefaultFactory(this, it) }
    // Without a type argument, the binding key is the builder's declared return type, so consumers
    // must request that exact type; supertypes or interfaces it implements are not bound by this
    // line.
    single { JSEnvironmentBuilderForFormRelatedItemFactory(this, it) }
  }
