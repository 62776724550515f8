/*
 * Contract for starting the periodic log request job, with no arguments.
 */
package com.lanberix.streamline.domain.usecase

interface LogRequestJobScheduler {
    fun execute()
}
