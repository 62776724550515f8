/*
 * Builds a NearSiteNotificationTaskRunnerDefault for Koin, injecting the JobManager resolved from
 * whichever scope requests this runner.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.NearSiteNotificationTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NearSiteNotificationTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, NearSiteNotificationTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): NearSiteNotificationTaskRunnerDefault {
        // The JobManager lookup happens here at creation, so a missing JobManager binding surfaces
        // as a Koin exception when this runner is resolved.
        return NearSiteNotificationTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
