/*
 * For each turned-off record, asks the job manager to cancel the job with that record's id if it
 * has started.
 */
package com.lanberix.streamline.data.job

import com.lanberix.streamline.domain.entity.Record
import com.lanberix.streamline.domain.usecase.StopTurnedOffBackgroundJobs

class StopTurnedOffBackgroundJobsDefault(
    private val jobManager: JobManager
) : StopTurnedOffBackgroundJobs {

    override suspend fun stopAllIfStarted(turnedOffRecords: List<Record>) {
        // Records are handled in list order, and an empty list cancels nothing.
        turnedOffRecords.forEach { record ->
            jobManager.cancelIfStarted(record.id, -1)
        }
    }
}
