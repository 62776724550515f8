/*
 * Builds a LogRequestTaskRunnerDefault for Koin, passing it the JobManager found in the scope that
 * resolves this definition.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.LogRequestTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, LogRequestTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): LogRequestTaskRunnerDefault {
        // Resolution fails with a Koin exception if no JobManager is bound; otherwise a new runner
        // wraps that manager.
        return LogRequestTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
