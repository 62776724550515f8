/*
 * Builds a CONotificationsTaskRunnerDefault for Koin, handing it the JobManager resolved from the
 * scope that requests the runner.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.CONotificationsTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CONotificationsTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, CONotificationsTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): CONotificationsTaskRunnerDefault {
        // JobManager is looked up at creation time, so its Koin binding must be declared wherever
        // this runner is resolved, or get throws.
        return CONotificationsTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
