/*
 * Builds a LogRequestQueueJobSchedulerDefault for Koin from the scope's LogRequestQueueTaskRunner
 * and a logger named after the scheduler class, without a ConfigProvider.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.usecase.LogRequestQueueJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.LogRequestQueueTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestQueueJobSchedulerFactory : (Scope, DefinitionParameters) -> LogRequestQueueJobSchedulerDefault {
    /**
     * Only the runner comes from the Koin scope; the logger is obtained directly from
     * LoggerFactory.
     */
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): LogRequestQueueJobSchedulerDefault =
        LogRequestQueueJobSchedulerDefault(
            scope.get<LogRequestQueueTaskRunner>(),
            LoggerFactory.getLogger(LogRequestQueueJobSchedulerDefault::class.java)
        )
}
