/*
 * Defines a job numbered 1 for id, group and hash. Its execute ignores the parameters and runs the
 * LoginJobProvider, which Koin injects lazily.
 */
package com.lanberix.streamline.data.manager.job.task

import com.lanberix.streamline.data.job.Job
import com.lanberix.streamline.data.job.JobParams
import org.koin.core.KoinComponent
import org.koin.core.inject

class LoginJob : Job<JobParams?>, KoinComponent {
    override var id = 1
    override val groupId: Int = 1
    override var hash: Long = 1

    private val loginJobProvider: LoginJobProvider by inject()

    override fun execute(params: JobParams?) {
        loginJobProvider.execute()
    }
}
