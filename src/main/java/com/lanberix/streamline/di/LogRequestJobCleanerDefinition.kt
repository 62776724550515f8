/*
 * Koin definition that resolves a LogRequestTaskRunner from the calling scope and wraps it in a
 * LogRequestJobCleanerDefault. No config or logger is fetched, and the definition parameters are
 * ignored.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.LogRequestJobCleanerDefault
import com.lanberix.streamline.domain.usecase.LogRequestTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestJobCleanerDefinition : Function2<Scope, DefinitionParameters, LogRequestJobCleanerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): LogRequestJobCleanerDefault {
        val taskRunner = scope.get<LogRequestTaskRunner>()
        return LogRequestJobCleanerDefault(taskRunner)
    }
}
