/*
 * Builds the debug-mode view model for Koin. The Android application comes from the Koin scope,
 * the logger from LoggerFactory, and every other collaborator from the global DependencyInjector.
 * The definition parameters are ignored, and each call constructs a new view model.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.UseCaseProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.ui.fragments.debug.DebugModeViewModelImpl
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DebugModeViewModelFactory : Function2<Scope, DefinitionParameters, DebugModeViewModelImpl> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DebugModeViewModelImpl {
        // Koin must have been started with an Android context, or this call throws before any
        // other lookup runs.
        val app = scope.androidApplication()
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
        val multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java) as MultiServerProvider
        val toastProvider = DependencyInjector.getInstance(ToastProviderImpl::class.java) as ToastProvider
        // The logger is named after the view model class, not this factory, so its output is filed
        // under the view model.
        val logger = LoggerFactory.getLogger(DebugModeViewModelImpl::class.java)
        val l10nProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java) as L10NProvider
        // The synchronizer is read as a property of the use-case provider, so it needs no cast,
        // and it is whatever that provider holds at the moment invoke runs.
        val synchronizer = DependencyInjector.getInstance(UseCaseProvider::class.java).globalScriptsSynchronizer

        return DebugModeViewModelImpl(
            app,
            coProvider,
            multiServerProvider,
            toastProvider,
            logger,
            l10nProvider,
            synchronizer
        )
    }

}
