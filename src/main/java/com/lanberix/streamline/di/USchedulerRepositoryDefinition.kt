/*
 * Builds the UScheduler repository with a logger for its class and the USchedulerApi resolved from
 * the Koin scope. Construction fails if that API has no definition.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.uscheduler.USchedulerRepositoryDefault
import com.lanberix.streamline.data.uscheduler.api.USchedulerApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object USchedulerRepositoryDefinition {
    operator fun invoke(scope: Scope, parameters: DefinitionParameters) = USchedulerRepositoryDefault(
        logger = LoggerFactory.getLogger(USchedulerRepositoryDefault::class.java),
        uSchedulerApi = scope.get<USchedulerApi>(),
    )
}
