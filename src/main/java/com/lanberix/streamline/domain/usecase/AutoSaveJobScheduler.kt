/*
 * Declares the single entry point that starts the auto-save job.
 */
package com.lanberix.streamline.domain.usecase

interface AutoSaveJobScheduler {
    fun execute()
}
