/*
 * Registers Koin definitions for the global reference dialog: a view model bound to the
 * GlobalReferenceDialogViewModel interface, and a single RecordsRetriever. Constructor arguments
 * come from two sources: get() resolves them from the Koin graph, while
 * DependencyInjector.getInstance fetches provider implementations by class. Both lambdas run only
 * when Koin first resolves their type, so DependencyInjector must already hold those instances by
 * then. The array from modules() must also be loaded into a started Koin context before the dialog
 * asks for its view model.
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
import com.lanberix.streamline.ui.dialog.global_reference.vm.GlobalReferenceDialogViewModel
import com.lanberix.streamline.ui.dialog.global_reference.vm.GlobalReferenceDialogViewModelImpl
import com.lanberix.streamline.ui.dialog.global_reference.vm.RecordsRetriever
import com.lanberix.streamline.ui.dialog.global_reference.vm.RecordsRetrieverImpl

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

object GlobalReferenceDialogModule {

    private val viewModelModule = module {
        // A viewModel definition creates the instance through the Android ViewModel machinery. It
        // therefore survives configuration changes and is reused within its owner's
        // ViewModelStore, not shared app-wide.
        viewModel<GlobalReferenceDialogViewModel> {
            GlobalReferenceDialogViewModelImpl(
                LoggerFactory.getLogger(GlobalReferenceDialogViewModelImpl::class.java),
                get(),
                DependencyInjector.getInstance(COProviderImpl::class.java),
                DependencyInjector.getInstance(CustomViewProviderImpl::class.java),
                DependencyInjector.getInstance(ConfigProviderImpl::class.java),
                DependencyInjector.getInstance(CustomAppearancesProviderImpl::class.java),
                DependencyInjector.getInstance(L10NProviderImpl::class.java)
            )
        }

        // single builds one RecordsRetrieverImpl on the first request and returns that same
        // instance to every later get() for RecordsRetriever.
        single<RecordsRetriever> {
            RecordsRetrieverImpl(
                LoggerFactory.getLogger(RecordsRetrieverImpl::class.java),
                DependencyInjector.getInstance(COProviderImpl::class.java),
                DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java),
                DependencyInjector.getInstance(CustomFieldProviderImpl::class.java),
                DependencyInjector.getInstance(CustomViewProviderImpl::class.java),
                DependencyInjector.getInstance(NetworkManagerImpl::class.java),
                get(),
                get(),
                get()
            )
        }
    }

    fun modules() = arrayOf(
        viewModelModule
    )
}
