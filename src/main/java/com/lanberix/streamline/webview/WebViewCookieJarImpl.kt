/*
 * Hands every cookie operation to the shared WebView CookieManager, so reads and writes here see
 * the same cookies WebView pages use.
 */
package com.lanberix.streamline.webview

import android.webkit.CookieManager

internal class WebViewCookieJarImpl : WebViewCookieJar {

    override fun cookiesFor(url: String): String? {
        return CookieManager.getInstance().getCookie(url)
    }

    override fun put(url: String, setCookieValue: String) {
        CookieManager.getInstance().setCookie(url, setCookieValue)
    }

    override fun flush() {
        CookieManager.getInstance().flush()
    }

    override fun clearAll() {
        val cookieManager = CookieManager.getInstance()
        // Removes without a completion callback, then flush writes the change to persistent
        // storage.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

}
