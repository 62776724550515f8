package com.lanberix.streamline.service

import com.lanberix.streamline.StreamlineApplication
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase

import java.util.concurrent.CountDownLatch

/**
 * Default implementation of [BackgroundTaskPreExecuteUseCase].
 *
 * This class runs the pre-execute logic for background tasks through
 * StreamlineEntryPoint and waits until it has finished.
 */
class BackgroundTaskPreExecuteUseCaseDefault(
    private val log: Logger,
    private val application: StreamlineApplication
) : BackgroundTaskPreExecuteUseCase {
    override fun preExecute() {
        log.toDebug("BG task pre execute")
        val latch = CountDownLatch(1)
        StreamlineEntryPoint.onBackgroundTaskPreExecute(application, latch)
        // Blocks the calling thread, with no timeout, until the entry point counts the latch down
        // once.
        latch.await()
    }
}
