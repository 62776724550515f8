/*
 * The auto-save work that AutoSaveJob forwards to on each execute.
 */
package com.lanberix.streamline.data.manager.job.task

@Deprecated(message = "adapter from core project")
interface AutoSaveJobProvider {
    fun execute()
}
