/*
 * Builds a SafetyModeTaskRunnerDefault for Koin, injecting the JobManager resolved from whichever
 * scope asks for the runner.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.SafetyModeTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SafetyModeTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, SafetyModeTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): SafetyModeTaskRunnerDefault {
        // The JobManager binding must exist in the resolving scope; otherwise Koin's get throws
        // and no runner is created.
        return SafetyModeTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
