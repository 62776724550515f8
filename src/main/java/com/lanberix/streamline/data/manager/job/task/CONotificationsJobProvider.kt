/*
 * Notification work that CONotificationsJob runs on each execute.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface CONotificationsJobProvider {
    fun execute()
}
