/*
 * Contract with one execute() entry point for scheduling the send-positions job.
 */
package com.lanberix.streamline.domain.usecase

interface SendPositionsJobScheduler {
    fun execute()
}
