/*
 * Runs the model sync job at a millisecond interval; it declares no cancel.
 */
package com.lanberix.streamline.domain.usecase

interface ModelSyncTaskRunner {
    fun run(interval: Long)
}
