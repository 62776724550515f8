/*
 * Cancels the journal sync runner on a newly started thread, so the caller does not block on it.
 */
package com.lanberix.streamline.domain.usecase

import kotlin.concurrent.thread

class JournalSyncJobCleanerDefault(
    private val journalSyncTaskRunner: JournalSyncTaskRunner
) : JournalSyncJobCleaner {

    override fun cancel() {
        thread { journalSyncTaskRunner.cancel() }
    }
}
