/*
 * Builds a COReportsRepositoryDefault for Koin from a logger tagged with the repository class plus
 * the reports API and database provider taken from the given scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.co_report.api.COReportsApi
import com.lanberix.streamline.data.co_report.repository.COReportsRepositoryDefault
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * As a function of scope and parameters it fits a Koin definition; the parameters are ignored.
 */
internal object COReportsRepositoryDefinition : (Scope, DefinitionParameters) -> COReportsRepositoryDefault {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): COReportsRepositoryDefault =
        COReportsRepositoryDefault(
            LoggerFactory.getLogger(COReportsRepositoryDefault::class.java),
            scope.get<COReportsApi>(),
            scope.get<DatabaseProvider>(),
        )
}
