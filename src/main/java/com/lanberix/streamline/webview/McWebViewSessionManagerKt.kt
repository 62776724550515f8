package com.lanberix.streamline.webview

private const val NO_PORT = -1

private const val HTTP_PORT = 80

private const val HTTPS_PORT = 443

private const val REFRESH_PATH = "/api/v1/auth/refresh"

private const val MC_SESSION_PATH = "/api/v1/auth/mc-session"

/**
 * Only these statuses make isSessionLost report a lost session.
 */
internal val LOST_SESSION_CODES = setOf(401, 403)
