/*
 * Builds a COFullSyncJobCleanerDefault for Koin by resolving its COFullSyncTaskRunner from the
 * calling scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.COFullSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.COFullSyncTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * As a (Scope, DefinitionParameters) function, it can stand wherever Koin expects a definition
 * lambda.
 */
internal object COFullSyncJobCleanerFactory : (Scope, DefinitionParameters) -> COFullSyncJobCleanerDefault {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): COFullSyncJobCleanerDefault =
        COFullSyncJobCleanerDefault(
            scope.get<COFullSyncTaskRunner>()
        )
}
