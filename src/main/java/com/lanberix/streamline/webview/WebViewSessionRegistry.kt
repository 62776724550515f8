package com.lanberix.streamline.webview

/**
 * Origins stored across launches whose WebView sessions need a logout.
 */
interface WebViewSessionRegistry {

    /** Records [origin] once; blank origins are ignored. A no-op when already recorded. */
    fun remember(origin: String)

    /** The recorded origins, empty when none were recorded. */
    fun origins(): List<String>

    /** Forgets every recorded origin. */
    fun clear()

}
