/*
 * Koin definition that builds CalendarViewModelImpl from a logger for that class, three instances
 * fetched from DependencyInjector by concrete class, and one dependency resolved from the Koin
 * scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.bus.implementations.GreenRobotEventBus
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.calendar.vm.CalendarViewModelImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CalendarViewModelDefinition : (Scope, DefinitionParameters) -> CalendarViewModelImpl {
    /**
     * Arguments must follow the constructor's order; the type for scope.get() comes from the
     * fourth parameter, so Koin fails at creation time if it has no binding of that exact type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CalendarViewModelImpl =
        CalendarViewModelImpl(
            LoggerFactory.getLogger(CalendarViewModelImpl::class.java),
            DependencyInjector.getInstance(L10NProviderImpl::class.java),
            DependencyInjector.getInstance(NavigationManager::class.java),
            scope.get(),
            DependencyInjector.getInstance(GreenRobotEventBus::class.java))
}
