/*
 * Contract the send-positions job calls to do its actual work.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated("adapter from core project")
interface SendPositionsJobProvider {
    fun execute()
}
