/*
 * Contract for starting the periodic log request queue job.
 */
package com.lanberix.streamline.domain.usecase

interface LogRequestQueueJobScheduler {
    fun execute()
}
