/*
 * Exposes the session closer to callers, resolving it through Koin lazily on first access.
 */
package com.lanberix.streamline.webview

import com.lanberix.common.injector.Global

import org.koin.core.KoinComponent
import org.koin.core.inject

@Global
class WebViewProvider : KoinComponent {

    val webViewSessionCloser by inject<WebViewSessionCloser>()

}
