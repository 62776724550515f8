package com.lanberix.streamline.domain.usecase

/**
 * Stops safety mode work; the default implementation does not wait for the cancel to finish.
 */
internal interface SafetyModeJobCleaner {
    fun cancel()
}
