/*
 * Builds the GeoJSON field view model from a class-named logger, two collaborators from the global
 * DependencyInjector and one dependency resolved from the Koin scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.geojsonfield.vm.GeoJsonFieldViewModelImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GeoJsonFieldViewModelFactory : Function2<Scope, DefinitionParameters, GeoJsonFieldViewModelImpl> {

    /**
     * Every dependency is looked up again on each call. Only the GeoJSON repository comes from p1;
     * p2 is ignored.
     */
    override fun invoke(p1: Scope, p2: DefinitionParameters): GeoJsonFieldViewModelImpl {
        val logger = LoggerFactory.getLogger(GeoJsonFieldViewModelImpl::class.java)
        val l10nProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java) as L10NProvider
        val navigationManager = DependencyInjector.getInstance(NavigationManager::class.java) as NavigationManager
        // The type for p1.get() is inferred from the second constructor parameter of
        // GeoJsonFieldViewModelImpl. Changing that parameter's type therefore changes which Koin
        // definition is looked up, with no edit on this line.
        return GeoJsonFieldViewModelImpl(logger, p1.get(), l10nProvider, navigationManager)
    }

}
