/*
 * Builds a StopTurnedOffBackgroundJobsDefault for Koin around the JobManager taken from the
 * resolving scope, without reading the definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.job.StopTurnedOffBackgroundJobsDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StopTurnedOffBackgroundJobsDefaultFactory :
    Function2<Scope, DefinitionParameters, StopTurnedOffBackgroundJobsDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): StopTurnedOffBackgroundJobsDefault {
        // Whether this JobManager is shared or new depends on its own Koin definition.
        val manager = scope.get<JobManager>()
        return StopTurnedOffBackgroundJobsDefault(manager)
    }
}
