/*
 * A single parameterless execute contract, marked deprecated.
 */
package com.lanberix.streamline.data.job

@Deprecated("adapter from core project")
interface CustomInstanceSyncJob {
    fun execute()
}
