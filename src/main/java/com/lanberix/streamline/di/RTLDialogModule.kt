/*
 * Registers a Koin module that builds the RTL dialog view model and the records retriever it uses,
 * mixing Koin resolution with lookups in the legacy DependencyInjector. The view model takes its
 * retriever from Koin, which the single definition in the same module supplies. The retriever in
 * turn asks Koin for four more dependencies that other loaded modules must provide. Callers reach
 * the module only through modules().
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.ui.dialog.rtl.vm.RTLDialogViewModel
import com.lanberix.streamline.ui.dialog.rtl.vm.RTLDialogViewModelImpl
import com.lanberix.streamline.ui.dialog.rtl.vm.RecordsRetriever
import com.lanberix.streamline.ui.dialog.rtl.vm.RecordsRetrieverImpl
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

object RTLDialogModule {
    /**
     * Private, so these definitions reach Koin only through modules().
     */
    private val viewModelModule = module {
        // Koin's viewModel definition ties each instance to the requesting owner's ViewModelStore
        // rather than sharing one instance app-wide.
        viewModel<RTLDialogViewModel> {
            RTLDialogViewModelImpl(
                logger = LoggerFactory.getLogger(RTLDialogViewModelImpl::class.java),
                recordsRetriever = get(),
                coProvider = DependencyInjector.getInstance(COProviderImpl::class.java),
                permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java),
                configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java),
                l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java)
            )
        }

        // Declared after the view model, but Koin resolves definitions lazily, so their order in
        // the block doesn't matter; every view model instance gets this same retriever.
        single<RecordsRetriever> {
            // The get() calls resolve when the retriever is first created, so a missing definition
            // makes Koin throw then, not at startup.
            RecordsRetrieverImpl(
                logger = LoggerFactory.getLogger(RecordsRetrieverImpl::class.java),
                coProvider = DependencyInjector.getInstance(COProviderImpl::class.java),
                instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java),
                fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl::class.java),
                viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java),
                networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java),
                globalScriptExecutor = get(),
                jsEnvironmentBuilder = get(),
                searchProvider = get(),
                filterParser = get()
            )
        }
    }

    /**
     * Builds a new one-element array on each call.
     */
    fun modules(): Array<Module> {
        return arrayOf(viewModelModule)
    }
}
