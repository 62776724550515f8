/*
 * Contract with one execute() entry point for scheduling the safety-mode job.
 */
package com.lanberix.streamline.domain.usecase

interface SafetyModeJobScheduler {
    fun execute()
}
