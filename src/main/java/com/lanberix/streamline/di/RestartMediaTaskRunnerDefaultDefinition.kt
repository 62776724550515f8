/*
 * Builds a RestartMediaTaskRunnerDefault for Koin, handing it the JobManager resolved from the
 * scope that requests the runner.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.RestartMediaTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RestartMediaTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, RestartMediaTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): RestartMediaTaskRunnerDefault {
        // JobManager must already be bound in Koin; if not, get throws here and the runner is
        // never constructed.
        return RestartMediaTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
