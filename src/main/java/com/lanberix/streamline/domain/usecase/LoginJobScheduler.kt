/*
 * Contract for starting the login job, with no arguments.
 */
package com.lanberix.streamline.domain.usecase

interface LoginJobScheduler {
    fun execute()
}
