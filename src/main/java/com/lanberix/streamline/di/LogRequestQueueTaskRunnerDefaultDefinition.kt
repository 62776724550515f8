/*
 * Builds a LogRequestQueueTaskRunnerDefault for Koin, injecting the JobManager resolved from
 * whichever scope asks for the runner.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.LogRequestQueueTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestQueueTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, LogRequestQueueTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): LogRequestQueueTaskRunnerDefault {
        // JobManager is fetched at construction, so it must be bound in Koin before this runner is
        // first resolved, or get throws.
        return LogRequestQueueTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
