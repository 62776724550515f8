/*
 * Builds a JournalSyncTaskRunnerDefault for Koin, injecting the JobManager resolved from the scope
 * that requests the runner.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.JournalSyncTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JournalSyncTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, JournalSyncTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): JournalSyncTaskRunnerDefault {
        // The JobManager must be bound in the resolving scope; otherwise Koin's get throws and no
        // runner is produced.
        return JournalSyncTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
