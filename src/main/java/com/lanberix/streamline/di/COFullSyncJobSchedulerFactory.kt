/*
 * Builds a COFullSyncJobSchedulerDefault for Koin from the scope's ConfigProvider and
 * COFullSyncTaskRunner, plus a logger named after the scheduler class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.COFullSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.COFullSyncTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object COFullSyncJobSchedulerFactory : (Scope, DefinitionParameters) -> COFullSyncJobSchedulerDefault {
    /**
     * Each call constructs a new scheduler, and scope.get fails at resolution if either dependency
     * has no definition in the scope.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): COFullSyncJobSchedulerDefault =
        COFullSyncJobSchedulerDefault(
            scope.get<ConfigProvider>(),
            scope.get<COFullSyncTaskRunner>(),
            LoggerFactory.getLogger(COFullSyncJobSchedulerDefault::class.java)
        )
}
