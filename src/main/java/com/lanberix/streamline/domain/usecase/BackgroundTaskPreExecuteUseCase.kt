/*
 * Declares one hook, preExecute, for work done before a background task.
 */
package com.lanberix.streamline.domain.usecase

interface BackgroundTaskPreExecuteUseCase {
    fun preExecute()
}
