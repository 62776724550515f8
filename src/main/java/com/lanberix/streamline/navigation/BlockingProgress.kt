/*
 * Shows that a blocking progress indicator is active, with an optional message.
 */
package com.lanberix.streamline.navigation

data class BlockingProgress(
    val message: String?
)
