/*
 * Gives Koin a definition for the WebView cookie jar; it needs no constructor arguments, and each
 * invoke returns a new jar.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.webview.WebViewCookieJarImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WebViewCookieJarFactory : (Scope, DefinitionParameters) -> WebViewCookieJarImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): WebViewCookieJarImpl {
        return WebViewCookieJarImpl()
    }
}
