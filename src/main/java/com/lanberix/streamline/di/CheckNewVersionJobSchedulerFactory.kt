/*
 * Builds a CheckNewVersionJobSchedulerDefault for Koin from the scope's ConfigProvider and
 * CheckNewVersionTaskRunner, plus a logger named after the scheduler class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.CheckNewVersionJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.CheckNewVersionTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CheckNewVersionJobSchedulerFactory : (Scope, DefinitionParameters) -> CheckNewVersionJobSchedulerDefault {
    /**
     * Dependencies are resolved on every call in the order ConfigProvider, runner, then logger,
     * and are passed positionally to the constructor.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): CheckNewVersionJobSchedulerDefault =
        CheckNewVersionJobSchedulerDefault(
            scope.get<ConfigProvider>(),
            scope.get<CheckNewVersionTaskRunner>(),
            LoggerFactory.getLogger(CheckNewVersionJobSchedulerDefault::class.java)
        )
}
