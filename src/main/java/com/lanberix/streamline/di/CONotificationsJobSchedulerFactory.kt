/*
 * Builds a CONotificationsJobSchedulerDefault for Koin from the scope's ConfigProvider and
 * CONotificationsTaskRunner, together with a logger named after the scheduler class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.usecase.CONotificationsJobSchedulerDefault
import com.lanberix.streamline.domain.usecase.CONotificationsTaskRunner
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * It is typed as a (Scope, DefinitionParameters) function, so it can be given directly to a Koin
 * definition in place of a lambda.
 */
internal object CONotificationsJobSchedulerFactory : (Scope, DefinitionParameters) -> CONotificationsJobSchedulerDefault {
    override fun invoke(scope: Scope, definitionParameters: DefinitionParameters): CONotificationsJobSchedulerDefault =
        CONotificationsJobSchedulerDefault(
            scope.get<ConfigProvider>(),
            scope.get<CONotificationsTaskRunner>(),
            LoggerFactory.getLogger(CONotificationsJobSchedulerDefault::class.java)
        )
}
