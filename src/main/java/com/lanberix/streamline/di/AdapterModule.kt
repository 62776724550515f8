/*
 * Registers Koin bindings that map domain and data-layer interfaces to objects built by helper
 * functions, each of which is passed the resolving scope (this) and the parameters given at lookup
 * (it). Callers request the interface type, such as FilterMatcherCreator or NetworkManager, and
 * receive whatever the matching helper returns. Every binding except the scheduler actions
 * executor is a single, so the first resolution fixes the instance for the container's lifetime.
 * Database migration objects are registered the same way, one binding per migration interface.
 */
package com.lanberix.streamline.di

import android.content.Context
import com.lanberix.streamline.co_core.adapter.AppearanceHelperDefault
import com.lanberix.streamline.co_core.adapter.CustomInstanceSyncJobAdapterDefault
import com.lanberix.streamline.co_core.adapter.DeviceServiceDefault
import com.lanberix.streamline.co_core.adapter.DownloadsStatusNotifierDefault
import com.lanberix.streamline.co_core.adapter.FileProviderDefault
import com.lanberix.streamline.co_core.adapter.FilterMatcherCreatorDefault
import com.lanberix.streamline.co_core.adapter.ModelViewActionsRetrieverDefault
import com.lanberix.streamline.co_core.adapter.NetworkManagerAdapterDefault
import com.lanberix.streamline.co_core.adapter.USchedulerActionsExecutorDefault
import com.lanberix.streamline.co_core.adapter.ViewContentSwitcherImpl
import com.lanberix.streamline.co_core.adapter.db.Migration10to11Impl
import com.lanberix.streamline.co_core.adapter.db.Migration12to13Impl
import com.lanberix.streamline.co_core.adapter.db.Migration13to14Impl
import com.lanberix.streamline.co_core.adapter.db.Migration15To16Impl
import com.lanberix.streamline.co_core.adapter.db.Migration16to17Impl
import com.lanberix.streamline.co_core.adapter.db.Migration17to18Impl
import com.lanberix.streamline.co_core.adapter.db.Migration18to19Impl
import com.lanberix.streamline.co_core.adapter.db.Migration19to20Impl
import com.lanberix.streamline.co_core.adapter.db.Migration20to21Impl
import com.lanberix.streamline.co_core.adapter.db.Migration4to5Impl
import com.lanberix.streamline.co_core.adapter.db.Migration6to7Impl
import com.lanberix.streamline.co_core.adapter.db.Migration7to8Impl
import com.lanberix.streamline.co_core.adapter.db.Migration8to9Impl
import com.lanberix.streamline.co_core.adapter.db.Migration9to10Impl
import com.lanberix.streamline.data.db.Migration10to11
import com.lanberix.streamline.data.db.Migration12to13
import com.lanberix.streamline.data.db.Migration13to14
import com.lanberix.streamline.data.db.Migration15to16
import com.lanberix.streamline.data.db.Migration16to17
import com.lanberix.streamline.data.db.Migration17to18
import com.lanberix.streamline.data.db.Migration18to19
import com.lanberix.streamline.data.db.Migration19to20
import com.lanberix.streamline.data.db.Migration20to21
import com.lanberix.streamline.data.db.Migration4to5
import com.lanberix.streamline.data.db.Migration6to7
import com.lanberix.streamline.data.db.Migration7to8
import com.lanberix.streamline.data.db.Migration8to9
import com.lanberix.streamline.data.db.Migration9to10
import com.lanberix.streamline.data.file.FileProvider
import com.lanberix.streamline.data.job.CustomInstanceSyncJob
import com.lanberix.streamline.domain.action.ModelViewActionsRetriever
import com.lanberix.streamline.domain.co_report.ViewContentSwitcher
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.domain.delegate.DownloadsStatusNotifier
import com.lanberix.streamline.domain.helper.AppearanceHelper
import com.lanberix.streamline.domain.helper.FilterMatcherCreator
import com.lanberix.streamline.domain.uscheduler.USchedulerActionsExecutor

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * di module for adapters injections
 */
internal val adapterModule = module {
    // A single is built lazily on the first get and then cached, so parameters passed with that
    // first get reach the helper through it, while parameters passed with later gets are ignored
    // because the cached instance is returned.
    single<FilterMatcherCreator> { FilterMatcherCreatorFactory(this, it) }
    single<ModelViewActionsRetriever> { ModelViewActionsRetrieverDefinition(this, it) }
    // Unlike the surrounding singles, a factory runs its helper on every get, so each caller
    // receives a new executor and its own parameters take effect on each call.
    factory<USchedulerActionsExecutor> {
        SchedulerActionsExecutorDefinition(this, it)
    }
    // Because DeviceService is a single, every consumer shares one instance once it has been
    // built.
    single<DeviceService> {
        DeviceServiceDefinition(this, it)
    }
    single<AppearanceHelper> {
        AppearanceHelperDefinition(this, it)
    }
    // The binding key is the declared type CustomInstanceSyncJob, so callers must request that
    // type to obtain the adapter.
    single<CustomInstanceSyncJob> {
        CustomInstanceSyncJobAdapterFactory(this, it)
    }
    single<DownloadsStatusNotifier> {
        DownloadsStatusNotifierFactory(this, it)
    }
    single<FileProvider> {
        FileProviderFactory(this, it)
    }
    single<ViewContentSwitcher> {
        ViewContentSwitcherFactory(this, it)
    }
    // Whatever the helper returns is cached under NetworkManager, so all lookups of that type
    // share it.
    single<NetworkManager> {
        NetworkManagerAdapterFactory(this, it)
    }

    // Migrations
    single<Migration4to5> { Migration4to5Factory(this, it) }
    // Each migration is keyed by its own interface type and resolved independently, so the order
    // of these lines does not change which object a lookup returns.
    single<Migration6to7> { Migration6to7Factory(this, it) }
    single<Migration7to8> { Migration7to8Factory(this, it) }
    single<Migration8to9> { Migration8to9Factory(this, it) }
    single<Migration9to10> { Migration9to10Factory(this, it) }
    single<Migration10to11> { Migration10to11Factory(this, it) }
    single<Migration12to13> { Migration12to13Factory(this, it) }
    // These bindings call *Definition helpers rather than *Factory helpers, but they are
    // registered the same way, and single caches whatever the call returns.
    single<Migration13to14> { Migration13to14Definition(this, it) }
    single<Migration15to16> { Migration15To16Definition(this, it) }
    single<Migration16to17> { Migration16to17Definition(this, it) }
    single<Migration17to18> { Migration17to18Definition(this, it) }
    single<Migration18to19> { Migration18to19Definition(this, it) }
    single<Migration19to20> { Migration19to20Definition(this, it) }
    // As with the other migrations, this one is only built when first requested, so a migration
    // that is never resolved never creates an instance.
    single<Migration20to21> { Migration20to21Definition(this, it) }
}
