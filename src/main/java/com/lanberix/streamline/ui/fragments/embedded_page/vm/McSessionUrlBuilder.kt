package com.lanberix.streamline.ui.fragments.embedded_page.vm

/**
 * Builds, from a JWT and a target URL, the URL of the server's mc-session endpoint that redirects
 * to the target, or falls back to the target URL itself.
 */
internal interface McSessionUrlBuilder {
    /**
     * Returns Direct with a reason whenever the mc-session endpoint cannot be used.
     */
    fun build(server: String, targetUrl: String, jwt: String): McSessionUrlResult
}
