/*
 * Builds a TicketsSyncJobSchedulerDefault for Koin from the scope's ConfigProvider and
 * TicketsSyncTaskRunner, plus a logger tagged with the scheduler class. The definition parameters
 * are ignored.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.TicketsSyncJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.TicketsSyncTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TicketsSyncJobSchedulerDefaultFactory :
    Function2<Scope, DefinitionParameters, TicketsSyncJobSchedulerDefault> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): TicketsSyncJobSchedulerDefault {
        val provider = scope.get<ConfigProvider>()
        val runner = scope.get<TicketsSyncTaskRunner>()
        val logger: Logger = LoggerFactory.getLogger(
            TicketsSyncJobSchedulerDefault::class.java,
        )
        // Arguments are positional in the order provider, runner, logger, so any reordering of the
        // constructor's parameters must be mirrored here. Unlike the other logger-taking factories
        // in this package, this one passes the logger last.
        return TicketsSyncJobSchedulerDefault(
            provider,
            runner,
            logger,
        )
    }
}
