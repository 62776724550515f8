/*
 * Decides whether an embedded page opens through the server's mc-session endpoint or directly.
 * `build` goes through its checks in order: a blank JWT, then a target origin that differs from
 * the server's, then a redirect that fails validation. Each failed check returns `Direct` with the
 * target URL and a reason. Only a target that passes all three yields `McSession`, carrying the
 * endpoint URL and the origin.
 */
package com.lanberix.streamline.ui.fragments.embedded_page.vm

import android.net.Uri

import com.lanberix.streamline.domain.providers.MultiServerProvider

internal class McSessionUrlBuilderImpl(
    private val multiServerProvider: MultiServerProvider,
) : McSessionUrlBuilder {

    override fun build(server: String, targetUrl: String, jwt: String): McSessionUrlResult {
        if (jwt.isBlank()) {
            return McSessionUrlResult.Direct(
                url = targetUrl,
                reason = "jwt is blank",
            )
        }

        val target = Uri.parse(targetUrl)
        val protocol = multiServerProvider.getProtocol(server)
        val port = multiServerProvider.getPort(server)
        val origin = "$protocol://$server:$port"

        // A relative target has no scheme or authority, so it skips the origin check and is
        // treated as belonging to the server.
        if (!target.scheme.isNullOrEmpty() && !target.authority.isNullOrEmpty()) {
            // A target without an explicit port is assumed to use the server's port.
            val targetPort = if (target.port != -1) target.port else port
            val targetOrigin = "${target.scheme}://${target.host}:$targetPort"
            if (targetOrigin != origin) {
                return McSessionUrlResult.Direct(
                    url = targetUrl,
                    reason = "foreign origin: $targetOrigin",
                )
            }
        }

        val redirect = buildRedirect(target = target)
        return if (!isValidRedirect(redirect = redirect)) {
            McSessionUrlResult.Direct(url = targetUrl, reason = "invalid redirect: $redirect")
        } else {
            McSessionUrlResult.McSession(
                url = Uri.parse("$origin/api/v1/auth/mc-session")
                    .buildUpon()
                    .appendQueryParameter("redirect", redirect)
                    .build()
                    .toString(),
                origin = origin,
            )
        }
    }

    /**
     * The redirect is the target's encoded path plus its encoded query string, without scheme
     * and host.
     */
    private fun buildRedirect(target: Uri): String {
        // An empty path becomes "/".
        val path = target.encodedPath.orEmpty().ifEmpty { "/" }
        val encodedQuery = target.encodedQuery
        return if (encodedQuery.isNullOrEmpty()) path else "$path?$encodedQuery"
    }

    /**
     * The redirect must start with a single "/", must not start with "/\" and must contain no CR
     * or LF. Its first path segment must not contain "@", so "/a@b/c" is rejected because of
     * "/a@b".
     */
    private fun isValidRedirect(redirect: String): Boolean =
        redirect.startsWith("/")
                && !redirect.startsWith("//")
                && !redirect.startsWith("/\\")
                && !redirect.contains("\r")
                && !redirect.contains("\n")
                && !redirect.substring(0, redirect.indexOf('/', startIndex = 1).let { it.takeIf { i -> i != -1 } ?: redirect.length }).contains("@")
}
