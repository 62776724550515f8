/*
 * Runs and cancels the resource sync job; callers pass milliseconds.
 */
package com.lanberix.streamline.domain.usecase

interface ResourceSyncTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
