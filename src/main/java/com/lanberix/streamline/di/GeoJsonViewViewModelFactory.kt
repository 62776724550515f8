/*
 * Builds the GeoJSON map view model from sixteen collaborators. Localisation, navigation,
 * custom-object, toast and custom-view providers come from the global DependencyInjector, and the
 * logger comes from LoggerFactory. The remaining ten come from the Koin scope: the repositories,
 * the feature action executor, the context menu creator, the JS environment creator, both parsers,
 * config and the device service. The definition parameters are ignored, and any missing Koin
 * definition makes the whole construction throw.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.js.JSEnvironmentBuilderCreator
import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.repository.MapViewCacheRepository
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendParser
import com.lanberix.streamline.ui.fragments.geojsonview.vm.AppearanceOptionsParser
import com.lanberix.streamline.ui.fragments.geojsonview.vm.GeoJsonViewViewModelImpl
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureActionsExecutor
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureContextMenuCreator
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GeoJsonViewViewModelFactory : Function2<Scope, DefinitionParameters, GeoJsonViewViewModelImpl> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GeoJsonViewViewModelImpl {
        val logger = LoggerFactory.getLogger(GeoJsonViewViewModelImpl::class.java)
        val l10nProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java) as L10NProvider
        val navigationManager = DependencyInjector.getInstance(NavigationManager::class.java) as NavigationManager
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
        // The declared variable types here are what Koin's reified get resolves by, so they select
        // the definition that is fetched.
        val modelResourcesRepository: ModelResourcesRepository = scope.get()
        val mapViewCacheRepository: MapViewCacheRepository = scope.get()
        // FeatureActionsExecutor and FeatureContextMenuCreator are requested by interface, so the
        // scope needs definitions bound to those interface types.
        val featureActionsExecutor: FeatureActionsExecutor = scope.get()
        val featureContextMenuCreator: FeatureContextMenuCreator = scope.get()
        // Unlike the other DependencyInjector lookups, this one is cast to the concrete
        // ToastProviderImpl rather than to an interface.
        val toastProvider = DependencyInjector.getInstance(ToastProviderImpl::class.java) as ToastProviderImpl
        // This cast checks only the raw CustomResourceProvider type at runtime, because the
        // CustomView type argument is erased.
        val customResourceProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java) as CustomResourceProvider<CustomView>
        val jsEnvironmentCreator = scope.get<JSEnvironmentBuilderCreator>()
        val legendParser = scope.get<LegendParser>()
        val appearanceOptionsParser = scope.get<AppearanceOptionsParser>()
        val positionsRepository = scope.get<PositionsRepository>()
        // This ConfigProvider is the domain.providers interface taken from the Koin scope. It is a
        // different type from the core.controller ConfigProvider that COHandleUrlStrategyFactory
        // gets from DependencyInjector.
        val configProvider: ConfigProvider = scope.get()
        val deviceService: DeviceService = scope.get()

        // Arguments are positional across all sixteen constructor parameters, so their order must
        // match GeoJsonViewViewModelImpl exactly.
        return GeoJsonViewViewModelImpl(
            logger,
            l10nProvider,
            navigationManager,
            coProvider,
            modelResourcesRepository,
            mapViewCacheRepository,
            featureActionsExecutor,
            featureContextMenuCreator,
            toastProvider,
            customResourceProvider,
            jsEnvironmentCreator,
            legendParser,
            appearanceOptionsParser,
            positionsRepository,
            configProvider,
            deviceService
        )
    }
}
