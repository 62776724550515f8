/*
 * Builds a COHandleUrlStrategy as a Koin definition function, taking both collaborators from the
 * global DependencyInjector instead of the Koin scope, so p1 and p2 go unused.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.ui.COHandleUrlStrategy
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.navigation.NavigationManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object COHandleUrlStrategyFactory : Function2<Scope, DefinitionParameters, COHandleUrlStrategy> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): COHandleUrlStrategy {
        val navigationManager = DependencyInjector.getInstance(NavigationManager::class.java) as NavigationManager
        // The lookup is by implementation class, and the result is cast to the interface; an
        // instance of another type fails here with ClassCastException.
        val configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java) as ConfigProvider

        return COHandleUrlStrategy(navigationManager, configProvider)
    }
}
