/*
 * Creates the WebView session manager for Koin from a cookie jar and an OkHttp client factory
 * resolved in the calling scope, plus a class-named logger.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.webview.McWebViewSessionManagerImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object McWebViewSessionManagerFactory : (Scope, DefinitionParameters) -> McWebViewSessionManagerImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): McWebViewSessionManagerImpl {
        // scope.get() resolves each argument by the constructor parameter's declared type.
        return McWebViewSessionManagerImpl(
            cookieJar = scope.get(),
            okHttpClientFactory = scope.get(),
            logger = LoggerFactory.getLogger(McWebViewSessionManagerImpl::class.java)
        )
    }
}
