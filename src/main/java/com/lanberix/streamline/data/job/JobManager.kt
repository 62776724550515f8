/*
 * Scheduling contract: enqueue once or periodically with an optional start time, and cancel by
 * job, by group, or everything.
 */
package com.lanberix.streamline.data.job

interface JobManager {
    fun <T : Job<P>, P : JobParams> enqueue(
        job: T,
        params: P? = null,
        startAt: Long? = null,
        interval: Long? = null,
        cancelCurrent: Boolean = false
    )

    fun cancelIfStarted(id: Int, groupId: Int)

    fun cancelGroup(groupId: Int)

    fun cancelAll()
}
