/*
 * Builds a RestartMediaJobSchedulerDefault for Koin from a RestartMediaTaskRunner resolved from
 * the calling scope and a logger tagged with the scheduler class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.usecase.RestartMediaJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.RestartMediaTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RestartMediaJobSchedulerDefinition : Function2<Scope, DefinitionParameters, RestartMediaJobSchedulerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): RestartMediaJobSchedulerDefault {
        val taskRunner = scope.get<RestartMediaTaskRunner>()
        val logger: Logger = LoggerFactory.getLogger(RestartMediaJobSchedulerDefault::class.java)
        // Unlike the other schedulers in this package, this one gets no ConfigProvider. Its
        // constructor takes only the runner and the logger.
        return RestartMediaJobSchedulerDefault(taskRunner, logger)
    }
}
