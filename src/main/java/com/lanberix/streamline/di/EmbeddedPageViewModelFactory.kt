/*
 * Builds the embedded page view model from two sources: app-wide providers fetched from
 * DependencyInjector by concrete class, and URL, session and WebView collaborators resolved from
 * the Koin scope that runs the definition.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.embedded_page.vm.EmbeddedPageViewModelImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EmbeddedPageViewModelFactory : (Scope, DefinitionParameters) -> EmbeddedPageViewModelImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EmbeddedPageViewModelImpl {
        // Each scope.get() takes its target type from the constructor parameter it fills, so those
        // four types must be resolvable in this scope when the view model is created; parameters
        // is never read.
        return EmbeddedPageViewModelImpl(
            logger = LoggerFactory.getLogger(EmbeddedPageViewModelImpl::class.java),
            l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java),
            navigationManager = DependencyInjector.getInstance(NavigationManager::class.java),
            userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java),
            urlCreator = scope.get(),
            mcSessionUrlBuilder = scope.get(),
            webViewSessionRegistry = scope.get(),
            mcWebViewSessionManager = scope.get()
        )
    }
}
