/*
 * Builds a CONotificationsJobCleanerDefault for Koin, handing it the CONotificationsTaskRunner
 * resolved from the calling scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.CONotificationsJobCleanerDefault
import com.lanberix.streamline.domain.usecase.CONotificationsTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CONotificationsJobCleanerFactory : (Scope, DefinitionParameters) -> CONotificationsJobCleanerDefault {
    /**
     * If no definition for the runner exists in the scope, resolving it fails with a Koin error
     * and no cleaner is built.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): CONotificationsJobCleanerDefault =
        CONotificationsJobCleanerDefault(
            scope.get<CONotificationsTaskRunner>()
        )
}
