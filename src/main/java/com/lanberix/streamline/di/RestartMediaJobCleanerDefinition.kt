/*
 * Koin definition that resolves a RestartMediaTaskRunner from the calling scope and returns a
 * RestartMediaJobCleanerDefault wrapping it. No config or logger is involved, and the definition
 * parameters are ignored.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.RestartMediaJobCleanerDefault
import com.lanberix.streamline.domain.usecase.RestartMediaTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RestartMediaJobCleanerDefinition : Function2<Scope, DefinitionParameters, RestartMediaJobCleanerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): RestartMediaJobCleanerDefault {
        val taskRunner = scope.get<RestartMediaTaskRunner>()
        return RestartMediaJobCleanerDefault(taskRunner)
    }
}
