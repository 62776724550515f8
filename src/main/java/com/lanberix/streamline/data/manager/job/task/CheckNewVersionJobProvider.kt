/*
 * Version-check work that CheckNewVersionJob forwards to on execute.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface CheckNewVersionJobProvider {
    fun execute()
}
