/*
 * Registers a Koin module that supplies the journal dialog's view model and its messages
 * retriever, and exposes that module as an array through modules() for Koin to load.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.ui.dialog.journal.vm.JournalDialogViewModel
import com.lanberix.streamline.ui.dialog.journal.vm.JournalDialogViewModelImpl
import com.lanberix.streamline.ui.dialog.journal.vm.MessagesRetriever
import com.lanberix.streamline.ui.dialog.journal.vm.MessagesRetrieverImpl

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

object JournalDialogModule {
    private val viewModelModule = module {
        // A view model is created for each owner that asks for one; get() is resolved from the
        // Koin graph by the type of the constructor's second parameter.
        viewModel<JournalDialogViewModel> { JournalDialogViewModelImpl(
            LoggerFactory.getLogger(JournalDialogViewModel::class.java),
            get()
        ) }
        // A single shared instance whose four collaborators come from DependencyInjector rather
        // than from Koin.
        single<MessagesRetriever> { MessagesRetrieverImpl(
            LoggerFactory.getLogger(MessagesRetrieverImpl::class.java),
            DependencyInjector.getInstance(CustomFieldProviderImpl::class.java),
            DependencyInjector.getInstance(StreamlineResourceProviderImpl::class.java),
            DependencyInjector.getInstance(UserProviderImpl::class.java),
            DependencyInjector.getInstance(NetworkManagerImpl::class.java)
        ) }
    }

    /**
     * Returns a new array on each call.
     */
    fun modules(): Array<Module> = arrayOf(viewModelModule)
}
