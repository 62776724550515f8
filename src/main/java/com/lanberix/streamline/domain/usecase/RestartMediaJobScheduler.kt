/*
 * Contract for starting the periodic restart media job.
 */
package com.lanberix.streamline.domain.usecase

interface RestartMediaJobScheduler {
    fun execute()
}
