/*
 * Starts a repeating auto-save task at a millisecond interval, or cancels it.
 */
package com.lanberix.streamline.domain.usecase

interface AutoSaveTaskRunner {
    fun run(interval: Long)
    fun cancel()
}
