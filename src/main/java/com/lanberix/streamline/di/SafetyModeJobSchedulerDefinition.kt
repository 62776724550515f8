/*
 * Builds a SafetyModeJobSchedulerDefault for Koin. Invoke resolves a ConfigProvider and a
 * SafetyModeTaskRunner from the calling scope, then passes them with a logger to the constructor
 * in that order. A missing definition makes scope.get throw before construction.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.SafetyModeJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.SafetyModeTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SafetyModeJobSchedulerDefinition : Function2<Scope, DefinitionParameters, SafetyModeJobSchedulerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): SafetyModeJobSchedulerDefault {
        val preferences = scope.get<ConfigProvider>()
        val safetyModeTaskRunner = scope.get<SafetyModeTaskRunner>()
        // The logger is created directly and tagged with the scheduler class, so it is not shared
        // through the scope.
        val logger: Logger = LoggerFactory.getLogger(SafetyModeJobSchedulerDefault::class.java)
        return SafetyModeJobSchedulerDefault(preferences, safetyModeTaskRunner, logger)
    }
}
