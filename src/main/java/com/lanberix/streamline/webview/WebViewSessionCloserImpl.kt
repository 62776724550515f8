/*
 * Ends WebView sessions: for each recorded origin it posts a logout carrying that origin's WebView
 * cookies, renewing the session and retrying once when refused. It then wipes cookies, the origin
 * registry and the session manager's state, each step guarded so one failure doesn't stop the
 * rest. The remote logout blocks, so it is skipped on the main thread and when offline.
 */
package com.lanberix.streamline.webview

import android.net.Uri
import android.os.Looper

import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.common.NetworkManager

import kotlinx.coroutines.runBlocking

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

internal class WebViewSessionCloserImpl(
    private val registry: WebViewSessionRegistry,
    private val networkManager: NetworkManager,
    private val okHttpClientFactory: OkHttpClientFactory,
    private val cookieJar: WebViewCookieJar,
    private val sessionManager: McWebViewSessionManager,
    private val logger: Logger,
    private val isMainThread: () -> Boolean = { Looper.myLooper() == Looper.getMainLooper() }
) : WebViewSessionCloser {

    override fun closeAll() {
        runSafely("session close") {
            // The local cleanup steps below run whichever branch is taken, even when the remote
            // logout is skipped.
            when {
                isMainThread() -> logger.toDebug("$TAG portal logout skipped on the main thread")
                !networkManager.isInternetAvailable -> Unit
                else -> registry.origins().forEach(::closeOne)
            }
        }
        runSafely("cookie jar cleanup") {
            cookieJar.clearAll()
        }
        runSafely("registry cleanup") {
            registry.clear()
        }
        runSafely("session manager cleanup") {
            sessionManager.invalidateAll()
        }
    }

    private fun closeOne(origin: String) {
        try {
            val code = logout(origin)
            // A null code means no cookies were found to send; 401 or 403 means the server refused
            // them.
            val rejected = code == null || code in REJECTED_CODES
            // Without a cookie or when rejected, renew the session once and retry the logout
            if (rejected && runBlocking { sessionManager.renew(origin) }) {
                // The retry's result is ignored, so a second refusal is not retried again.
                logout(origin)
            }
        } catch (error: Throwable) {
            logger.toError("$TAG logout at $origin failed: $error")
        }
    }

    private fun logout(origin: String): Int? {
        val cookieHeader = cookieJar.cookiesFor(origin)
        // Returns null before building any request when WebView holds no cookies for this origin.
        if (cookieHeader.isNullOrBlank()) return null
        val host = Uri.parse(origin).host.orEmpty()
        val request = Request.Builder()
            .url("$origin$LOGOUT_PATH")
            .header("Cookie", cookieHeader)
            .header("X-Requested-With", "XMLHttpRequest")
            .post(RequestBody.create(JSON, EMPTY_BODY))
            .build()
        // A client is created per host with TIMEOUT_SECONDS; use closes the response after its
        // code is read.
        return okHttpClientFactory.create(host, TIMEOUT_SECONDS).newCall(request).execute().use { response ->
            logger.toDebug("$TAG logout at $origin answered ${response.code()}")
            response.code()
        }
    }

    // Runs one step and logs any throwable instead of propagating it to closeAll's caller.
    private inline fun runSafely(step: String, action: () -> Unit) {
        try {
            action()
        } catch (error: Throwable) {
            logger.toError("$TAG $step failed: $error")
        }
    }

    private companion object {
        val TAG: String = WebViewSessionCloserImpl::class.java.simpleName
        val JSON = MediaType.parse("application/json")
        val REJECTED_CODES = setOf(401, 403)
        const val EMPTY_BODY = "{}"
        const val LOGOUT_PATH = "/api/v1/__command/logout"
        const val TIMEOUT_SECONDS = 3L
    }

}
