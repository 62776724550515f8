/*
 * Builds a JournalSyncJobCleanerDefault for Koin, giving it the JournalSyncTaskRunner resolved
 * from the calling scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.JournalSyncJobCleanerDefault
import com.lanberix.streamline.domain.usecase.JournalSyncTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * It can be used anywhere Koin takes a (Scope, DefinitionParameters) definition function.
 */
internal object JournalSyncJobCleanerFactory : (Scope, DefinitionParameters) -> JournalSyncJobCleanerDefault {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): JournalSyncJobCleanerDefault =
        JournalSyncJobCleanerDefault(
            scope.get<JournalSyncTaskRunner>()
        )
}
