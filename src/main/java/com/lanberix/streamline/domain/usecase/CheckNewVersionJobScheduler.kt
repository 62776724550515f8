/*
 * Declares the single entry point that starts the new-version check job.
 */
package com.lanberix.streamline.domain.usecase

interface CheckNewVersionJobScheduler {
    fun execute()
}
