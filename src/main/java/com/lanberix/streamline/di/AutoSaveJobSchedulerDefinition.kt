/*
 * Builds an AutoSaveJobSchedulerDefault for Koin. As a Function2 over Scope and
 * DefinitionParameters, the object fits where Koin expects a definition lambda. Invoke resolves a
 * ConfigProvider and an AutoSaveTaskRunner from the calling scope and adds a class-tagged logger.
 * The parameters are never read.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.AutoSaveJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.AutoSaveTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AutoSaveJobSchedulerDefinition : Function2<Scope, DefinitionParameters, AutoSaveJobSchedulerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): AutoSaveJobSchedulerDefault {
        val preferences = scope.get<ConfigProvider>()
        val autoSaveTaskRunner = scope.get<AutoSaveTaskRunner>()
        // The logger is made by LoggerFactory rather than resolved from the scope, so its tag is
        // the scheduler class.
        val logger: Logger = LoggerFactory.getLogger(AutoSaveJobSchedulerDefault::class.java)
        return AutoSaveJobSchedulerDefault(preferences, autoSaveTaskRunner, logger)
    }
}
