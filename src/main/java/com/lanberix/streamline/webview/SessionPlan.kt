package com.lanberix.streamline.webview

/**
 * plan answers Reuse only when the session cookie is present and confirmed or refreshed.
 */
sealed class SessionPlan {
    /** A presumably alive session at this origin, leave the cookie jar alone. */
    object Reuse : SessionPlan()

    /** No usable session at this origin, a new one has to be exchanged. */
    object Exchange : SessionPlan()
}
