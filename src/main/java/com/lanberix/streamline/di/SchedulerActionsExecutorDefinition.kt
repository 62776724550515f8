/*
 * Koin definition function that builds USchedulerActionsExecutorDefault from a class-specific
 * logger, two values resolved from the Koin scope and two objects fetched by class from
 * DependencyInjector.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.delegates.ActionExecutorFactoryImpl
import com.lanberix.streamline.co_core.adapter.USchedulerActionsExecutorDefault
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SchedulerActionsExecutorDefinition : Function2<Scope, DefinitionParameters, USchedulerActionsExecutorDefault> {
    /**
     * Argument order must match the constructor: each scope.get() resolves by the type of the slot
     * it fills, while L10NProviderImpl and ActionExecutorFactoryImpl bypass Koin and come from
     * DependencyInjector with explicit type arguments.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): USchedulerActionsExecutorDefault = USchedulerActionsExecutorDefault(
        LoggerFactory.getLogger(USchedulerActionsExecutorDefault::class.java),
        scope.get(), // ModelsRepository
        scope.get(), // ModelResourcesRepository
        DependencyInjector.getInstance<L10NProviderImpl>(L10NProviderImpl::class.java),
        DependencyInjector.getInstance<ActionExecutorFactoryImpl>(ActionExecutorFactoryImpl::class.java)
    )
}
