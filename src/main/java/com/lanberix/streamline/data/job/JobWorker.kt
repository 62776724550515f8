/*
 * Runs one stored job as a WorkManager task, rebuilding it entirely from the worker's input data.
 * doWork first runs the pre-execute use case, then validateParams loads the job class by name and
 * decodes any JSON params, and only after that restoreJob instantiates the job and sets its id and
 * hash. Any throwable along the way is caught and logged, so every run reports success.
 */
package com.lanberix.streamline.data.job

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.GsonBuilder
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.usecase.BackgroundTaskPreExecuteUseCase
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import org.koin.core.KoinComponent
import org.koin.core.inject

class JobWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams),
    KoinComponent {

    private val log: Logger by inject()
    private val taskPreExecuteUseCase: BackgroundTaskPreExecuteUseCase by inject()

    /**
     * Set only by validateParams, so restoreJob must run after it or reading this property throws.
     */
    private lateinit var jobType: KClass<Job<JobParams?>>
    /**
     * Stays null when either the params class name or the params JSON is absent or empty.
     */
    private var jobParams: JobParams? = null

    override fun doWork(): Result {
        taskPreExecuteUseCase.preExecute()
        try {
            validateParams()

            val job = restoreJob()
            log.toDebug("Job worker: start execute job $job with params $jobParams")

            val start = System.currentTimeMillis()
            job.execute(jobParams)

            val end = System.currentTimeMillis()
            // Milliseconds are converted to seconds, for example 2500 ms gives 2.5.
            val duration = (end - start).toFloat() / 1000f
            log.toDebug("Job worker: success result for job $job, execution duration: $duration sec")
        } catch (throwable: Throwable) {
            log.toDebug("Job worker: job execution failed")
            log.toError(throwable)
        }
        // Success is returned even after a caught failure, so WorkManager does not retry the job.
        return Result.success()
    }

    private fun restoreJob(): Job<JobParams?> {
        // createInstance needs a constructor callable without arguments; otherwise it throws and
        // the job is only logged as failed.
        val job = jobType.createInstance().apply {
            // A missing key yields -1 for both the id and the hash.
            id = inputData.getInt("data_key__job_id", -1)
            hash = inputData.getLong("data_key__job_hash", -1)
        }
        return job
    }

    private fun validateParams() {
        @Suppress("UNCHECKED_CAST")
        jobType = Class
            .forName(
                inputData.getString("data_key__job_class").also {
                    // Throws IllegalArgumentException before Class.forName when the class name is
                    // null or empty.
                    require(!it.isNullOrEmpty()) { "Invalid input job class name" }
                }
            ).kotlin as KClass<Job<JobParams?>>

        val paramsClassName = inputData.getString("data_key__job_params_class")
        if (paramsClassName?.isNotEmpty() == true) {
            val gson = GsonBuilder().create()
            inputData.getString("data_key__job_params")
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    // Gson builds the named class reflectively from the JSON;
                    // JobParams.deserialize is not called here.
                    jobParams = gson.fromJson<JobParams>(it, Class.forName(paramsClassName) as Type)
                }
        }
    }
}
