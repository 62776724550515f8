/*
 * Assembles the executor for GeoJSON feature actions from two sources. The Koin scope supplies the
 * model resources repository, the URL strategy and the navigation helper. The global
 * DependencyInjector supplies the response status, action executor factory and localisation
 * providers. The definition parameters are ignored.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.delegates.ActionExecutorFactory
import com.lanberix.streamline.co.delegates.ActionExecutorFactoryImpl
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.navigation.HandleUrlStrategy
import com.lanberix.streamline.navigation.NavigationHelper
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureActionsExecutorImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FeatureActionsExecutorFactory : Function2<Scope, DefinitionParameters, FeatureActionsExecutorImpl> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FeatureActionsExecutorImpl {
        val logger = LoggerFactory.getLogger(FeatureActionsExecutorImpl::class.java)
        // Koin's get resolves by its type argument and throws if the scope has no definition for
        // that type, so all three scope-resolved types must be registered wherever this factory
        // runs.
        val modelResourcesRepository = scope.get<ModelResourcesRepository>()
        // The lookup is by implementation class, and the result is then narrowed to the interface
        // the constructor expects.
        val responseStatusProvider = DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java) as ResponseStatusProvider
        val actionExecutorFactory = DependencyInjector.getInstance(ActionExecutorFactoryImpl::class.java) as ActionExecutorFactory
        val handleUrlStrategy = scope.get<HandleUrlStrategy>()
        val l10nProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java) as L10NProvider
        val navigationHelper = scope.get<NavigationHelper>()

        // Arguments are passed by position, so any reordering of FeatureActionsExecutorImpl's
        // constructor parameters needs the same change here.
        return FeatureActionsExecutorImpl(
            logger,
            modelResourcesRepository,
            responseStatusProvider,
            actionExecutorFactory,
            handleUrlStrategy,
            l10nProvider,
            navigationHelper
        )
    }
}
