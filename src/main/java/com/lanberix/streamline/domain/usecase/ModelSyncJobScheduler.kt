/*
 * Contract for starting the periodic model sync job.
 */
package com.lanberix.streamline.domain.usecase

interface ModelSyncJobScheduler {
    fun execute()
}
