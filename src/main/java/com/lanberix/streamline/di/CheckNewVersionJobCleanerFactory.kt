/*
 * Builds a CheckNewVersionJobCleanerDefault for Koin with the CheckNewVersionTaskRunner resolved
 * from the calling scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.CheckNewVersionJobCleanerDefault
import com.lanberix.streamline.domain.usecase.CheckNewVersionTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CheckNewVersionJobCleanerFactory : (Scope, DefinitionParameters) -> CheckNewVersionJobCleanerDefault {
    /**
     * The runner must be resolvable in the given scope; otherwise scope.get raises a Koin
     * resolution error and no cleaner is built.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): CheckNewVersionJobCleanerDefault =
        CheckNewVersionJobCleanerDefault(
            scope.get<CheckNewVersionTaskRunner>()
        )
}
