/*
 * Declares the single entry point that starts the CO full-sync job.
 */
package com.lanberix.streamline.domain.usecase

interface COFullSyncJobScheduler {
    fun execute()
}
