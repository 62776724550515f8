/*
 * Registers, through Koin, how the reference dialog's view model and its records retriever are
 * built. Each is assembled from a mix of Koin lookups (get()) and instances fetched from
 * DependencyInjector at construction time. The view model's retriever comes from the singleton
 * defined in the same module, so all dialog view models share one retriever.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.ui.dialog.reference.vm.RecordsRetriever
import com.lanberix.streamline.ui.dialog.reference.vm.RecordsRetrieverImpl
import com.lanberix.streamline.ui.dialog.reference.vm.ReferenceDialogViewModel
import com.lanberix.streamline.ui.dialog.reference.vm.ReferenceDialogViewModelImpl
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

object ReferenceDialogModule {

    private val viewModelModule = module {
        viewModel<ReferenceDialogViewModel> {
            ReferenceDialogViewModelImpl(
                LoggerFactory.getLogger(ReferenceDialogViewModelImpl::class.java),
                recordsRetriever = get(),
                viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java),
                configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java),
                appearancesProvider = DependencyInjector.getInstance(
                    CustomAppearancesProviderImpl::class.java
                ),
                l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java)
            )
        }

        // Created on first request and then reused for every later lookup in the same Koin
        // context.
        single<RecordsRetriever> {
            RecordsRetrieverImpl(
                LoggerFactory.getLogger(RecordsRetrieverImpl::class.java),
                coProvider = DependencyInjector.getInstance(COProviderImpl::class.java),
                instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java),
                fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl::class.java),
                viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java),
                networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java),
                globalScriptExecutor = get(),
                searchProvider = get(),
                filterParser = get()
            )
        }
    }

    /**
     * Both definitions sit in viewModelModule, so this one-element array carries everything this
     * object registers.
     */
    fun modules(): Array<Module> {
        return arrayOf(viewModelModule)
    }

}
