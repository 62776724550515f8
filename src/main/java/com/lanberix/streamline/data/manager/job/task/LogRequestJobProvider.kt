/*
 * Declares the single no-argument hook that LogRequestJob calls when it runs.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface LogRequestJobProvider {
    fun execute()
}
