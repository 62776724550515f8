package com.lanberix.streamline.webview

import android.net.Uri

/**
 * Keeps the MC WebView on a working session.
 *
 * [plan] and [renew] are serialized per origin.
 */
interface McWebViewSessionManager {
    /**
     * Inspect the cookie jar and decide what loading a page at [origin] requires.
     *
     * Without a session cookie the session has to be exchanged. A session confirmed within
     * the fresh window is reused, an older one is refreshed first.
     */
    suspend fun plan(origin: String): SessionPlan

    /**
     * Refresh the session at [origin].
     *
     * Returns true if the backend accepted the refresh.
     */
    suspend fun renew(origin: String): Boolean

    /**
     * Mark the [origin] session as confirmed now, so navigations following closely need no
     * backend round-trip.
     */
    fun onExchanged(origin: String)

    /** Forget the confirmation of the [origin] session. Safe from any thread. */
    fun invalidate(origin: String)

    /** Forget the confirmations of every origin, safe from any thread. */
    fun invalidateAll()

    companion object {
        /**
         * Whether a [statusCode] answer for [url] means the session at [origin] was lost:
         * a `401`/`403` from the same origin, either on the refresh endpoint or on a main-frame
         * navigation other than the MC session exchange.
         */
        fun isSessionLost(
            origin: String,
            url: String,
            statusCode: Int,
            isForMainFrame: Boolean,
        ): Boolean {
            // Only 401 and 403 count as a lost session; any other status, 5xx included, leaves the
            // session as it is.
            if (statusCode !in LOST_SESSION_CODES) return false

            val mc = Uri.parse(origin)
            val target = Uri.parse(url)
            if (!target.scheme.equals(mc.scheme, ignoreCase = true)) return false
            if (!target.host.equals(mc.host, ignoreCase = true)) return false
            if (target.effectivePort() != mc.effectivePort()) return false

            // The refresh endpoint counts even for non-main-frame requests. A rejected mc-session
            // exchange is never reported as a lost session.
            return target.path == REFRESH_PATH ||
                (isForMainFrame && target.path != MC_SESSION_PATH)
        }

        private fun Uri.effectivePort(): Int = port.takeIf { it != NO_PORT } ?: when {
            scheme.equals("https", ignoreCase = true) -> HTTPS_PORT
            scheme.equals("http", ignoreCase = true) -> HTTP_PORT
            else -> NO_PORT
        }

        private const val NO_PORT = -1
        private const val HTTP_PORT = 80
        private const val HTTPS_PORT = 443
        private const val REFRESH_PATH = "/api/v1/auth/refresh"
        private const val MC_SESSION_PATH = "/api/v1/auth/mc-session"
    }
}

/**
 * Only these statuses make isSessionLost report a lost session.
 */
internal val LOST_SESSION_CODES = setOf(401, 403)
