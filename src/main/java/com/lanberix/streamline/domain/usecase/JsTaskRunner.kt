package com.lanberix.streamline.domain.usecase

/**
 * Receives each periodic task the scheduler builds.
 */
interface JsTaskRunner {
    fun run(task: JsPeriodicTask)
}
