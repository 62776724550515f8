/*
 * Declares script-job scheduling as a suspend call, with a blocking wrapper for Java callers.
 */
package com.lanberix.streamline.domain.usecase

import kotlinx.coroutines.runBlocking

interface JsJobsScheduler {
    @Deprecated("from .java usage", ReplaceWith("suspend fun execute()"))
    @Throws(InterruptedException::class)
    fun executeAsync() = runBlocking { execute() }

    suspend fun execute()
}
