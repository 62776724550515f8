/*
 * Declares the single operation that ends every recorded WebView session.
 */
package com.lanberix.streamline.webview

interface WebViewSessionCloser {

    fun closeAll()

}
