/*
 * Builds the WebView session closer for Koin, resolving the session registry, network manager,
 * OkHttp client factory, cookie jar and session manager from the calling scope and adding a
 * class-named logger.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.webview.WebViewSessionCloserImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WebViewSessionCloserFactory : (Scope, DefinitionParameters) -> WebViewSessionCloserImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): WebViewSessionCloserImpl {
        return WebViewSessionCloserImpl(
            registry = scope.get(),
            networkManager = scope.get(),
            okHttpClientFactory = scope.get(),
            cookieJar = scope.get(),
            sessionManager = scope.get(),
            logger = LoggerFactory.getLogger(WebViewSessionCloserImpl::class.java),
        )
    }
}
