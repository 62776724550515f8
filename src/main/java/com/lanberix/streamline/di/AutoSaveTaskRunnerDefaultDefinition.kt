/*
 * Builds an AutoSaveTaskRunnerDefault for Koin, pulling its JobManager from whichever scope
 * resolves this definition.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.job.JobManager
import com.lanberix.streamline.data.manager.job.task.AutoSaveTaskRunnerDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AutoSaveTaskRunnerDefaultDefinition : Function2<Scope, DefinitionParameters, AutoSaveTaskRunnerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): AutoSaveTaskRunnerDefault {
        // A fresh runner is created on each call; Koin's get throws if no JobManager definition is
        // registered, so that binding must exist first.
        return AutoSaveTaskRunnerDefault(
            scope.get<JobManager>()
        )
    }
}
