/*
 * Koin definition that builds USchedulerViewModel from a logger for that class, the
 * NavigationManager taken from DependencyInjector, and one dependency resolved from the Koin
 * scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewModel
import com.lanberix.streamline.navigation.NavigationManager

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object USchedulerViewModelDefinition : (Scope, DefinitionParameters) -> USchedulerViewModel {
    /**
     * The type for scope.get() comes from the constructor's third parameter, and any parameters
     * supplied when injecting are ignored.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): USchedulerViewModel =
        USchedulerViewModel(LoggerFactory.getLogger(USchedulerViewModel::class.java), DependencyInjector.getInstance(NavigationManager::class.java), scope.get())
}
