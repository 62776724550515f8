/*
 * Starts the login job at an epoch-millisecond time, and cancels it.
 */
package com.lanberix.streamline.domain.usecase

interface LoginTaskRunner {
    fun run(startAt: Long)
    fun cancel()
}
