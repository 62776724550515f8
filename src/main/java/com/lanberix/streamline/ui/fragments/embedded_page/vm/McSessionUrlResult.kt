/*
 * A URL outcome: either a session URL with an origin, or a direct URL with a reason.
 */
package com.lanberix.streamline.ui.fragments.embedded_page.vm

sealed class McSessionUrlResult {
    data class McSession(val url: String, val origin: String) : McSessionUrlResult()

    data class Direct(val url: String, val reason: String) : McSessionUrlResult()
}
