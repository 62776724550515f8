package com.lanberix.streamline.webview

/**
 * A store handing out and receiving the cookies of the MC WebView session.
 */
interface WebViewCookieJar {
    /**
     * The cookies answering a request to [url], joined into one `Cookie` header value, or
     * null if [url] carries none.
     */
    fun cookiesFor(url: String): String?

    /** Store a cookie as one of the `Set-Cookie` headers the backend answered [url] with. */
    fun put(url: String, setCookieValue: String)

    /** Make sure everything stored so far has actually landed, see [put]. */
    fun flush()

    /** Forget every cookie. */
    fun clearAll()
}
