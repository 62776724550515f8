/*
 * Koin definition that builds JsJobsSchedulerDefault from a logger for that class followed by six
 * collaborators, each resolved from the Koin scope by the type the constructor expects at that
 * position.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.usecase.JsJobsSchedulerDefault

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JsJobsSchedulerDefinition : (Scope, DefinitionParameters) -> JsJobsSchedulerDefault {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): JsJobsSchedulerDefault =
        JsJobsSchedulerDefault(LoggerFactory.getLogger(JsJobsSchedulerDefault::class.java), scope.get(), scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
}
