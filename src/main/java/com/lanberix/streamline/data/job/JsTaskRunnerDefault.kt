/*
 * Turns a periodic script task into a job keyed by the task's id and hash, then enqueues it with
 * its server, script, start time and interval.
 */
package com.lanberix.streamline.data.job

import com.lanberix.streamline.domain.usecase.JsPeriodicTask
import com.lanberix.streamline.domain.usecase.JsTaskRunner

class JsTaskRunnerDefault(private val jobManager: JobManager) : JsTaskRunner {

    override fun run(task: JsPeriodicTask) {
        val job = JsJob()
        job.id = task.id
        job.hash = task.hash
        val params = JsJobParams(task.server, task.script)
        jobManager.enqueue(job, params, task.start.time, task.interval)
    }
}
