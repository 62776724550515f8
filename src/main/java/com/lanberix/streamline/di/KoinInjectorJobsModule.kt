/*
 * Registers in one Koin module the job manager, job storage, two JS environment creators and the
 * runner and provider objects for each kind of background task, each bound under its interface
 * type. Every factory lambda passes the Koin Scope (this) and the request's ParametersHolder (it)
 * to a matching top-level Definition function, and that function builds the instance. Koin creates
 * each singleton lazily on the first request for its type and then caches it, so the order of
 * declarations here does not set the order of creation. The module must be loaded into the Koin
 * application before any of these types is requested.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.AutoSaveJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.COFullSyncJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.CONotificationsJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.CheckNewVersionJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.JSEnvironmentDelegateCreatorDefault
import com.lanberix.streamline.co_core.adapter.JournalSyncJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.LogRequestJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.LogRequestQueueJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.LoginJobProviderAdapterDefault
import com.lanberix.streamline.co_core.adapter.NearSiteNotificationJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.ResourceSyncJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.RestartMediaJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.SafetyModeJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.SendPositionsJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.SettingsSyncFailedJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.SyncJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.TicketsAcknowledgeJobProviderAdapter
import com.lanberix.streamline.co_core.adapter.TicketsSyncJobProviderAdapter
import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.job.JobManagerDefault
import com.lanberix.streamline.data.job.JobsStorage
import com.lanberix.streamline.data.job.JobsStorageDefault
import com.lanberix.streamline.data.job.JsTaskRunnerDefault
import com.lanberix.streamline.data.job.ModelSyncTaskRunnerDefault
import com.lanberix.streamline.data.js.JSEnvironmentBuilderCreatorDefault
import com.lanberix.streamline.data.manager.job.task.AutoSaveJobProvider
import com.lanberix.streamline.data.manager.job.task.AutoSaveTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.COFullSyncJobProvider
import com.lanberix.streamline.data.manager.job.task.COFullSyncTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.CONotificationsJobProvider
import com.lanberix.streamline.data.manager.job.task.CONotificationsTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.CheckNewVersionJobProvider
import com.lanberix.streamline.data.manager.job.task.CheckNewVersionTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.JournalSyncJobProvider
import com.lanberix.streamline.data.manager.job.task.JournalSyncTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.LogRequestJobProvider
import com.lanberix.streamline.data.manager.job.task.LogRequestQueueJobProvider
import com.lanberix.streamline.data.manager.job.task.LogRequestQueueTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.LogRequestTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.LoginJobProvider
import com.lanberix.streamline.data.manager.job.task.LoginTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.NearSiteNotificationJobProvider
import com.lanberix.streamline.data.manager.job.task.NearSiteNotificationTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.ResourceSyncJobProvider
import com.lanberix.streamline.data.manager.job.task.ResourceSyncTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.RestartMediaJobProvider
import com.lanberix.streamline.data.manager.job.task.RestartMediaTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.SafetyModeJobProvider
import com.lanberix.streamline.data.manager.job.task.SafetyModeTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.SendPositionsJobProvider
import com.lanberix.streamline.data.manager.job.task.SendPositionsTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.SettingsSyncFailedJobProvider
import com.lanberix.streamline.data.manager.job.task.SettingsSyncFailedTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.SyncJobProvider
import com.lanberix.streamline.data.manager.job.task.SyncTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.TicketsAcknowledgeJobProvider
import com.lanberix.streamline.data.manager.job.task.TicketsAcknowledgeTaskRunnerDefault
import com.lanberix.streamline.data.manager.job.task.TicketsSyncJobProvider
import com.lanberix.streamline.data.manager.job.task.TicketsSyncTaskRunnerDefault
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.js.JSEnvironmentDelegateCreator
import com.lanberix.streamline.domain.usecase.AutoSaveTaskRunner
import com.lanberix.streamline.domain.usecase.COFullSyncTaskRunner
import com.lanberix.streamline.domain.usecase.CONotificationsTaskRunner
import com.lanberix.streamline.domain.usecase.CheckNewVersionTaskRunner
import com.lanberix.streamline.domain.usecase.JournalSyncTaskRunner
import com.lanberix.streamline.domain.usecase.JsTaskRunner
import com.lanberix.streamline.domain.usecase.LogRequestQueueTaskRunner
import com.lanberix.streamline.domain.usecase.LogRequestTaskRunner
import com.lanberix.streamline.domain.usecase.LoginTaskRunner
import com.lanberix.streamline.domain.usecase.ModelSyncTaskRunner
import com.lanberix.streamline.domain.usecase.NearSiteNotificationTaskRunner
import com.lanberix.streamline.domain.usecase.ResourceSyncTaskRunner
import com.lanberix.streamline.domain.usecase.RestartMediaTaskRunner
import com.lanberix.streamline.domain.usecase.SafetyModeTaskRunner
import com.lanberix.streamline.domain.usecase.SendPositionsTaskRunner
import com.lanberix.streamline.domain.usecase.SettingsSyncFailedTaskRunner
import com.lanberix.streamline.domain.usecase.SyncTaskRunner
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeTaskRunner
import com.lanberix.streamline.domain.usecase.TicketsSyncTaskRunner

import org.koin.dsl.module

// Job infrastructure, task runners and their job providers, each bound as a singleton.
internal val jobsModule = module {
  // There are 40 bindings from here to the end: 4 for job and JS infrastructure, 19 task runners
  // and 17 job providers. Because a single caches its instance, only the parameters of the first
  // get<JobManager>() call reach JobManagerDefinition, and parameters passed on later calls are
  // ignored.
  single<JobManager> { JobManagerDefinition(this, it) }
  // Bound only as JobsStorage, so callers must request the interface type; requesting
  // JobsStorageDefault finds no match in this module.
  single<JobsStorage> { JobsStorageDefaultDefinition(this, it) }
  // The builder creator and the delegate creator on the next line are separate bindings, each with
  // its own cached instance.
  single<JSEnvironmentBuilderCreator> { JSEnvironmentBuilderCreatorDefaultDefinition(this, it) }
  single<JSEnvironmentDelegateCreator> { JSEnvironmentDelegateCreatorDefaultDefinition(this, it) }
  // No job provider is bound next to this runner in this module, unlike most runners below.
  single<JsTaskRunner> { JsTaskRunnerDefaultDefinition(this, it) }
  // From here on, runners mostly come in pairs with their job provider, the runner line first.
  // Since resolution is lazy, a provider's Definition function can look up its runner whichever
  // line comes first.
  single<LoginTaskRunner> { LoginTaskRunnerDefaultDefinition(this, it) }
  single<LoginJobProvider> { LoginJobProviderDefinition(this, it) }
  // ModelSyncTaskRunner stands alone, with no job provider bound beside it.
  single<ModelSyncTaskRunner> { ModelSyncTaskRunnerDefinition(this, it) }
  single<CheckNewVersionTaskRunner> { CheckNewVersionTaskRunnerDefinition(this, it) }
  single<CheckNewVersionJobProvider> { CheckNewVersionJobProviderDefinition(this, it) }
  single<COFullSyncTaskRunner> { COFullSyncTaskRunnerDefinition(this, it) }
  single<COFullSyncJobProvider> { COFullSyncJobProviderDefinition(this, it) }
  single<CONotificationsTaskRunner> { CONotificationsTaskRunnerDefaultDefinition(this, it) }
  // The provider is bound under the JobProvider interface from data.manager.job.task, so consumers
  // never see the adapter type that the Definition function name refers to.
  single<CONotificationsJobProvider> { CONotificationsJobProviderAdapterDefinition(this, it) }
  single<JournalSyncTaskRunner> { JournalSyncTaskRunnerDefaultDefinition(this, it) }
  single<JournalSyncJobProvider> { JournalSyncJobProviderAdapterDefinition(this, it) }
  // The log request queue pair and the single log request pair on the next two lines are four
  // distinct bindings, with four distinct singletons.
  single<LogRequestQueueTaskRunner> { LogRequestQueueTaskRunnerDefaultDefinition(this, it) }
  single<LogRequestQueueJobProvider> { LogRequestQueueJobProviderAdapterDefinition(this, it) }
  single<LogRequestTaskRunner> { LogRequestTaskRunnerDefaultDefinition(this, it) }
  single<LogRequestJobProvider> { LogRequestJobProviderAdapterDefinition(this, it) }
  single<NearSiteNotificationTaskRunner> { NearSiteNotificationTaskRunnerDefaultDefinition(this, it) }
  single<NearSiteNotificationJobProvider> { NearSiteNotificationJobProviderAdapterDefinition(this, it) }
  // Any exception thrown inside a Definition function surfaces when the type is first resolved,
  // not when the module is loaded, because these singles are not created at start.
  single<RestartMediaTaskRunner> { RestartMediaTaskRunnerDefaultDefinition(this, it) }
  single<RestartMediaJobProvider> { RestartMediaJobProviderAdapterDefinition(this, it) }
  single<SafetyModeTaskRunner> { SafetyModeTaskRunnerDefaultDefinition(this, it) }
  single<SafetyModeJobProvider> { SafetyModeJobProviderAdapterDefinition(this, it) }
  // Every get<AutoSaveTaskRunner>() call in the application shares the same runner instance for as
  // long as this Koin context lives, so any state the runner keeps is shared by every caller.
  single<AutoSaveTaskRunner> { AutoSaveTaskRunnerDefaultDefinition(this, it) }
  single<AutoSaveJobProvider> { AutoSaveJobProviderAdapterDefinition(this, it) }
  single<SyncTaskRunner> { SyncTaskRunnerDefaultDefinition(this, it) }
  single<SyncJobProvider> { SyncJobProviderAdapterDefinition(this, it) }
  single<SendPositionsTaskRunner> { SendPositionsTaskRunnerDefaultDefinition(this, it) }
  single<SendPositionsJobProvider> { SendPositionsJobProviderAdapterDefinition(this, it) }
  single<SettingsSyncFailedTaskRunner> { SettingsSyncFailedTaskRunnerDefaultDefinition(this, it) }
  single<SettingsSyncFailedJobProvider> { SettingsSyncFailedJobProviderAdapterDefinition(this, it) }
  // The same pattern holds: the interface type on the left is the lookup key, and the Definition
  // function on the right decides which implementation is built.
  single<ResourceSyncTaskRunner> { ResourceSyncTaskRunnerDefaultDefinition(this, it) }
  single<ResourceSyncJobProvider> { ResourceSyncJobProviderAdapterDefinition(this, it) }
  single<TicketsAcknowledgeTaskRunner> { TicketsAcknowledgeTaskRunnerDefaultDefinition(this, it) }
  single<TicketsAcknowledgeJobProvider> { TicketsAcknowledgeJobProviderAdapterDefinition(this, it) }
  // A new task kind follows the same two lines: a runner single and a provider single, each keyed
  // by its interface and built by a Definition function that takes (Scope, ParametersHolder).
  single<TicketsSyncTaskRunner> { TicketsSyncTaskRunnerDefaultDefinition(this, it) }
  // This is the last pair. A provider whose Definition function requests a type that no loaded
  // module binds fails only when that provider is first requested.
  single<TicketsSyncJobProvider> { TicketsSyncJobProviderAdapterDefinition(this, it) }
}
