/*
 * Builds a LogRequestJobSchedulerDefault for Koin. Invoke resolves a ConfigProvider and a
 * LogRequestTaskRunner from the calling scope, then passes them with a class-tagged logger to the
 * constructor. If either type has no registered definition, scope.get throws and no scheduler is
 * built.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.LogRequestJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.LogRequestTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestJobSchedulerDefinition : Function2<Scope, DefinitionParameters, LogRequestJobSchedulerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): LogRequestJobSchedulerDefault {
        val preferences = scope.get<ConfigProvider>()
        val taskRunner = scope.get<LogRequestTaskRunner>()
        // The logger is tagged with the scheduler class, not this definition object.
        val logger: Logger = LoggerFactory.getLogger(LogRequestJobSchedulerDefault::class.java)
        return LogRequestJobSchedulerDefault(preferences, taskRunner, logger)
    }
}
