/*
 * Koin definition that resolves a LogRequestQueueTaskRunner from the calling scope and hands it to
 * a LogRequestQueueJobCleanerDefault. This runner type differs from the one the LogRequest cleaner
 * uses. Definition parameters are ignored.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.usecase.LogRequestQueueJobCleanerDefault
import com.lanberix.streamline.domain.usecase.LogRequestQueueTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestQueueJobCleanerDefinition : Function2<Scope, DefinitionParameters, LogRequestQueueJobCleanerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): LogRequestQueueJobCleanerDefault {
        val taskRunner = scope.get<LogRequestQueueTaskRunner>()
        return LogRequestQueueJobCleanerDefault(taskRunner)
    }
}
