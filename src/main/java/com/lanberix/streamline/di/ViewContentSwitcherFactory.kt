/*
 * Builds the view content switcher for Koin from two sources: the model resources repository comes
 * from the Koin scope, while the navigation manager comes from the separate DependencyInjector.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.ViewContentSwitcherImpl
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.navigation.NavigationManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ViewContentSwitcherFactory
    : Function2<Scope, DefinitionParameters, ViewContentSwitcherImpl> {

    // Parameters are unused; the cast on the injector's result throws if that lookup returns
    // anything other than a NavigationManager.
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ViewContentSwitcherImpl {
        return ViewContentSwitcherImpl(
            LoggerFactory.getLogger(ViewContentSwitcherImpl::class.java),
            scope.get<ModelResourcesRepository>(),
            DependencyInjector.getInstance(NavigationManager::class.java) as NavigationManager)
    }
}
