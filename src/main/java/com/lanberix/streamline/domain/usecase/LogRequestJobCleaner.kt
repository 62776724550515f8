package com.lanberix.streamline.domain.usecase

@Deprecated("union with Scheduler after refactor")
interface LogRequestJobCleaner {
    fun cancel()
}
