/*
 * Decides per origin whether a WebView page load can keep the stored session or needs a new
 * exchange, using the session cookie in the jar and the time of the last confirmation. plan and
 * renew run under a per-origin Mutex, so two refreshes of one origin never overlap. Confirmation
 * times sit in a shared map guarded by synchronized, so onExchanged and the invalidate methods
 * work from any thread. A stale confirmation makes plan call refresh, which posts to the refresh
 * endpoint over OkHttp, stores any Set-Cookie headers and counts only a 200 as success.
 */
package com.lanberix.streamline.webview

import android.net.Uri
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactory
import com.lanberix.streamline.domain.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class McWebViewSessionManagerImpl(
    private val cookieJar: WebViewCookieJar,
    private val okHttpClientFactory: OkHttpClientFactory,
    private val logger: Logger,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) : McWebViewSessionManager {
    /**
     * Last confirmation time per origin, in currentTimeMillis units. Every access is wrapped in
     * synchronized(confirmedAt) because the non-suspending methods may be called from any thread.
     */
    private val confirmedAt = mutableMapOf<String, Long>()
    /**
     * One Mutex per origin, created lazily and kept for the life of this object, so different
     * origins never wait on each other.
     */
    private val locks = mutableMapOf<String, Mutex>()

    override suspend fun plan(origin: String): SessionPlan {
        lockFor(origin).withLock {
            if (!hasSessionCookie(origin)) return SessionPlan.Exchange

            // Example: confirmed at 1,000,000 ms and checked at 1,200,000 ms gives 200,000 <
            // 300,000, so Reuse without a network call.
            if (isFresh(origin)) return SessionPlan.Reuse

            // A confirmation that is no longer fresh is re-checked by refreshing the session.
            return if (refresh(origin)) {
                // Restarting the fresh window while still holding the lock means plans in the next
                // five minutes skip the refresh.
                onExchanged(origin)
                SessionPlan.Reuse
            } else {
                invalidate(origin)
                SessionPlan.Exchange
            }
        }
    }

    override suspend fun renew(origin: String): Boolean {
        return lockFor(origin).withLock { refresh(origin) }
    }

    override fun onExchanged(origin: String) {
        synchronized(confirmedAt) { confirmedAt[origin] = currentTimeMillis() }
    }

    override fun invalidate(origin: String) {
        synchronized(confirmedAt) { confirmedAt.remove(origin) }
    }

    override fun invalidateAll() {
        synchronized(confirmedAt) { confirmedAt.clear() }
    }

    private fun hasSessionCookie(origin: String): Boolean =
        runCatching { cookieJar.cookiesFor(origin).orEmpty() }
            .onFailure { logger.toError("$TAG cookie lookup at $origin failed: $it") }
            .getOrNull()
            ?.split(COOKIE_SEPARATOR)
            ?.any { it.substringBefore(NAME_SEPARATOR).trim() == SESSION_COOKIE }
            ?: false

    // Whether the session at [origin] was confirmed within the fresh window.
    private fun isFresh(origin: String): Boolean {
        // The map lock is held only for the read, and the time comparison runs outside it.
        val moment = synchronized(confirmedAt) { confirmedAt[origin] }
        return moment?.let { currentTimeMillis() - it < FRESH_WINDOW_MILLIS } ?: false
    }

    /**
     * Refresh the session at [origin] directly over OkHttp with the jar's cookies, and keep
     * the cookies the backend sets along the way.
     *
     * Returns true if the backend answered `200` and its cookies were stored.
     */
    internal suspend fun refresh(origin: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val freshAuth = cookieJar.cookiesFor("$origin/api/v1/auth/refresh")
            // Without cookies for the refresh URL no request is sent and the result is false.
            if (freshAuth.isNullOrBlank()) return@withContext false

            val request = Request.Builder()
                .url("$origin/api/v1/auth/refresh")
                .header("Cookie", freshAuth)
                .post(RequestBody.create(null as MediaType?, EMPTY_BODY))
                .build()

            val host = Uri.parse(origin).host.orEmpty()
            okHttpClientFactory
                .create(host, TIMEOUT_SECONDS)
                .newCall(request)
                .execute()
                .use { response ->
                    val status = response.code()
                    // Cookies are stored before the status is checked, so they are kept even on a
                    // non-200 answer. If storing throws, the outer runCatching logs it and the
                    // result is false.
                    applyCookies(origin, response.headers(SET_COOKIE_HEADER))
                    logger.toDebug("$TAG refresh at $origin answered $status")
                    status == HTTP_OK
                }
        }.onFailure {
            logger.toError("$TAG refresh at $origin failed: $it")
        }.getOrDefault(false)
    }

    private fun applyCookies(origin: String, setCookie: List<String>) {
        runCatching {
            // A failing put skips the remaining cookies and flush. The refresh then counts as
            // failed.
            for (cookie in setCookie) cookieJar.put(origin, cookie)
            cookieJar.flush()
        }.onFailure {
            logger.toError("$TAG storing cookies of $origin failed, the session is now unusable: $it")
        }.getOrThrow()
    }

    /**
     * getOrPut under the map lock guarantees a single Mutex per origin even when several callers
     * arrive at once.
     */
    private fun lockFor(origin: String): Mutex =
        synchronized(locks) { locks.getOrPut(origin) { Mutex() } }

    private companion object {
        val TAG: String = McWebViewSessionManagerImpl::class.java.simpleName
        const val SESSION_COOKIE = "co2_jwt_token"
        const val SET_COOKIE_HEADER = "Set-Cookie"
        const val HTTP_OK = 200

        const val EMPTY_BODY = ""
        const val COOKIE_SEPARATOR = ";"
        const val NAME_SEPARATOR = "="

        /**
         * Five minutes, that is 300,000 ms.
         */
        const val FRESH_WINDOW_MILLIS = 5 * 60 * 1000L

        const val TIMEOUT_SECONDS = 3L
    }
}
