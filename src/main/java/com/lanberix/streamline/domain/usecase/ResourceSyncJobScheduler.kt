/*
 * Contract for starting the periodic resource sync job.
 */
package com.lanberix.streamline.domain.usecase

interface ResourceSyncJobScheduler {
    fun execute()
}
