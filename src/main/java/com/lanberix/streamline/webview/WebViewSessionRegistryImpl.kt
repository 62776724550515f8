/*
 * Persists the WebView origins as one newline-joined string in the config store, reading and
 * rewriting the whole list on every change.
 */
package com.lanberix.streamline.webview

import com.lanberix.streamline.core.controller.ConfigProvider

internal class WebViewSessionRegistryImpl(
    private val configProvider: ConfigProvider
) : WebViewSessionRegistry {

    override fun remember(origin: String) {
        if (origin.isBlank()) return
        val current = origins()
        // Duplicates are skipped, so origins keep first-recorded order without repeats.
        if (origin in current) return
        store(current + origin)
    }

    override fun origins(): List<String> {
        val stored = configProvider.getStringBy(KEY_ORIGINS, false).orEmpty()
        // Filtering blanks turns a missing or empty stored value into an empty list.
        return stored.split(SEPARATOR).filter { it.isNotBlank() }
    }

    override fun clear() {
        store(emptyList())
    }

    private fun store(origins: List<String>) {
        configProvider.putString(KEY_ORIGINS, origins.joinToString(SEPARATOR), false)
    }

    private companion object {
        const val KEY_ORIGINS = "webview_session_origins"
        const val SEPARATOR = "\n"
    }

}
