/*
 * Builds a JournalSyncJobSchedulerDefault for Koin from the scope's ConfigProvider and
 * JournalSyncTaskRunner, with a logger named after the scheduler class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.JournalSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.JournalSyncTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JournalSyncJobSchedulerFactory : (Scope, DefinitionParameters) -> JournalSyncJobSchedulerDefault {
    /**
     * Each call makes a new scheduler; if ConfigProvider or the runner has no definition in the
     * scope, scope.get fails before construction.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): JournalSyncJobSchedulerDefault =
        JournalSyncJobSchedulerDefault(
            scope.get<ConfigProvider>(),
            scope.get<JournalSyncTaskRunner>(),
            LoggerFactory.getLogger(JournalSyncJobSchedulerDefault::class.java)
        )
}
