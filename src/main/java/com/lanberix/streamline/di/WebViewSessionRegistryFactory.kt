/*
 * Creates the WebView session registry for Koin with a configuration provider taken from
 * DependencyInjector, so the Koin scope itself contributes nothing.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.webview.WebViewSessionRegistryImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WebViewSessionRegistryFactory : (Scope, DefinitionParameters) -> WebViewSessionRegistryImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): WebViewSessionRegistryImpl {
        // Scope and parameters are both unused; each call constructs a new registry.
        return WebViewSessionRegistryImpl(
            configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        )
    }
}
