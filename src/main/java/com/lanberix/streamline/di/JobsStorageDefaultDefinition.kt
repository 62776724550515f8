/*
 * Creates JobsStorageDefault for Koin from a logger tagged with that class and the
 * DatabaseProvider resolved in the requesting scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.job.JobsStorageDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JobsStorageDefaultDefinition :
    Function2<Scope, DefinitionParameters, JobsStorageDefault> {
    /**
     * The logger comes straight from LoggerFactory rather than the container, so only
     * DatabaseProvider needs a Koin binding for this to succeed.
     */
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ) = JobsStorageDefault(
        LoggerFactory.getLogger(JobsStorageDefault::class.java),
        scope.get<DatabaseProvider>()
    )
}
