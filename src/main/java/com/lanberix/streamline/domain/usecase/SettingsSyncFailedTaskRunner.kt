/*
 * run() takes an absolute start time in epoch milliseconds and a repeat interval in milliseconds.
 */
package com.lanberix.streamline.domain.usecase

internal interface SettingsSyncFailedTaskRunner {
    fun run(startAt: Long, interval: Long)
    fun cancel()
}
