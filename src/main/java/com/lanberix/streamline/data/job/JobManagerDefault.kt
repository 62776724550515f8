/*
 * Schedules jobs on WorkManager and records each enqueued request in JobsStorage, keyed by job id
 * and group, with its request id and hash. enqueue can first cancel existing work, then drops
 * storage entries whose work is finished or unreadable, then skips the job if an unfinished one
 * with the same hash is stored; otherwise it builds a one-time or periodic request and enqueues it
 * as unique work. Job metadata and serialized params travel in the request's input Data under the
 * companion keys. The cancel methods clear both WorkManager work and the matching storage entries.
 */
package com.lanberix.streamline.data.job

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.lanberix.streamline.domain.Logger
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

class JobManagerDefault(
    private val log: Logger,
    context: Context,
    private val jobsStorage: JobsStorage
) : JobManager {
    private val workManager: WorkManager = WorkManager.getInstance(context)

    override fun <T : Job<P>, P : JobParams> enqueue(
        job: T,
        params: P?,
        startAt: Long?,
        interval: Long?,
        cancelCurrent: Boolean
    ) {
        log.toDebug(
            String.format(
                "Job manager: enqueue job: %s with params: %s, startAt: %d, interval: %d",
                job,
                params,
                startAt,
                interval
            )
        )

        // For example, id 12 in group 12 gives job_12_12; the REPLACE policies in enqueueRequest
        // let a new request supersede existing work of that name.
        val uniqueName = "job_${job.id}_${job.groupId}"
        // Runs before the duplicate check, so with cancelCurrent even a same-hash job is enqueued
        // again instead of skipped.
        if (cancelCurrent) {
            workManager.cancelUniqueWork(uniqueName)
            jobsStorage.remove(job.id, job.groupId)
        }

        // Must come before scheduled so entries for finished or failed work don't block a new
        // request.
        cleanupIfStale(job)

        if (scheduled(job)) {
            return
        }

        // Delay is relative to now, e.g. startAt = now + 5000 gives 5000 ms; a past startAt gives
        // a negative value, which the check below leaves unset, so the work has no initial delay.
        val initialDelay = if (startAt == null) 0L else startAt - System.currentTimeMillis()

        val workRequest = if (interval == null) {
            OneTimeWorkRequest.Builder(JobWorker::class.java)
        } else {
            PeriodicWorkRequest.Builder(JobWorker::class.java, interval, TimeUnit.MILLISECONDS)
        }

        if (initialDelay > 0) {
            log.toTrace(
                String.format(
                    "Job manager: set initial delay %d millis for job %d, with group %d",
                    initialDelay,
                    job.id,
                    job.groupId
                )
            )
            workRequest.setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
        }

        // tagged by group so that cancelGroup can find the work
        workRequest.addTag(job.groupId.toString())
        // Carries job identity and params so the worker side can tell which job to run.
        workRequest.setInputData(createInputData(job, params))

        val request = workRequest.build()

        enqueueRequest(job, request, uniqueName)
    }

    /**
     * getWorkInfoById(...).get() blocks the calling thread until WorkManager answers.
     */
    private fun <T : Job<P>, P : JobParams> cleanupIfStale(job: T) {
        if (!jobsStorage.contains(job.id, job.groupId)) {
            return
        }

        val storedJob: StoredJob
        try {
            storedJob = jobsStorage.get(job.id, job.groupId)
        } catch (e: NoSuchElementException) {
            return
        }

        try {
            val workerInfo = workManager.getWorkInfoById(storedJob.requestId).get()
            // Enqueued, running or blocked work keeps its entry for scheduled to judge.
            if (workerInfo.state != WorkInfo.State.CANCELLED && !workerInfo.state.isFinished()) {
                return
            }

            log.toTrace(
                String.format(
                    "Job manager: Cleaning up stale job %d, with group %d",
                    job.id,
                    job.groupId
                )
            )
            jobsStorage.remove(job.id, job.groupId)
        } catch (e: Exception) {
            log.toError(e)
            jobsStorage.remove(job.id, job.groupId)
        }
    }

    /**
     * Cancellation depends on the storage entry: with no stored request id, nothing is cancelled
     * in WorkManager.
     */
    override fun cancelIfStarted(id: Int, groupId: Int) {
        log.toTrace(
            String.format(
                "Job manager: cancel job if started by id %d, group %d",
                id,
                groupId
            )
        )
        // remove returns the removed entry, or null when none was stored.
        val job = jobsStorage.remove(id, groupId)
        if (job == null) {
            log.toWarn(
                String.format(
                    "Job manager: job by id %d, group %d was already removed",
                    id,
                    groupId
                )
            )
            return
        }

        workManager.cancelWorkById(job.requestId)

        log.toTrace(String.format("Job manager: job by id %d, group %d cancelled", id, groupId))
    }

    override fun cancelGroup(groupId: Int) {
        log.toTrace(String.format("Job manager: cancel jobs by group %d", groupId))
        workManager.cancelAllWorkByTag(groupId.toString())
        jobsStorage.removeGroup(groupId)
    }

    /**
     * Cancels every unfinished WorkManager request for the app, not only those recorded in
     * JobsStorage.
     */
    override fun cancelAll() {
        log.toTrace("Job manager: cancel all jobs")
        workManager.cancelAllWork()
        jobsStorage.clear()
    }

    /**
     * Returns true only for an unfinished stored request with the same hash; a finished one is
     * removed from storage and false is returned.
     */
    private fun <T : Job<P>, P : JobParams> scheduled(job: T): Boolean {
        if (jobsStorage.contains(job.id, job.groupId)) {
            val storedJob = jobsStorage.get(job.id, job.groupId)
            val workerInfo = workManager.getWorkInfoById(storedJob.requestId).get()
            if (workerInfo.state != WorkInfo.State.CANCELLED && !workerInfo.state.isFinished()) {
                if (storedJob.hash == job.hash) {
                    log.toTrace(
                        String.format(
                            "Job manager: job with same hash is already scheduled: %s, ignore",
                            storedJob
                        )
                    )
                    return true
                }

                // E.g. stored hash 12 versus job hash 13: the old request is cancelled and its
                // entry removed, so enqueue builds a replacement.
                cancelIfStarted(job.id, job.groupId)
                return false
            }

            jobsStorage.remove(job.id, job.groupId)
        }

        return false
    }

    /**
     * Saving the request id after enqueuing lets later scheduled checks and cancelIfStarted find
     * this request.
     */
    private fun <T : Job<P>, P : JobParams> enqueueRequest(
        job: T,
        request: WorkRequest,
        uniqueName: String
    ) {
        if (request is OneTimeWorkRequest) {
            workManager.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request)
        } else if (request is PeriodicWorkRequest) {
            workManager.enqueueUniquePeriodicWork(
                uniqueName,
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            )
        } else {
            // Other WorkRequest types are enqueued without a unique name.
            workManager.enqueue(request)
        }

        jobsStorage.add(job.id, job.groupId, request.id, job.hash)
    }

    /**
     * Without params, both params keys are left out; WorkManager caps Data size, so very large
     * serialized params make build() throw.
     */
    private fun <T : Job<P>, P : JobParams> createInputData(job: T, params: P?): Data {
        val builder = Data.Builder()
        if (params != null) {
            // Stores the class name next to the serialized text so readers know which JobParams
            // type to restore.
            builder.putString(KEY_JOB_PARAMS_CLASS, params::class.qualifiedName)
            builder.putString(KEY_JOB_PARAMS, params.serialize())
        }

        return builder
            .putInt(KEY_JOB_ID, job.id)
            .putInt(KEY_JOB_GROUP_ID, job.groupId)
            .putLong(KEY_JOB_HASH, job.hash)
            .putString(KEY_JOB_CLASS, job::class.qualifiedName)
            .build()
    }

    /**
     * Keys shared by the input Data written here and any code reading it back.
     */
    companion object {
        const val KEY_JOB_PARAMS_CLASS = "data_key__job_params_class"
        const val KEY_JOB_PARAMS = "data_key__job_params"
        const val KEY_JOB_ID = "data_key__job_id"
        const val KEY_JOB_GROUP_ID = "data_key__job_group_id"
        const val KEY_JOB_HASH = "data_key__job_hash"
        const val KEY_JOB_CLASS = "data_key__job_class"
    }
}
