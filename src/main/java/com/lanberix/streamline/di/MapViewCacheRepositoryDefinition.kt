/*
 * Assembles the map view cache repository from three other repositories, device and network
 * services, a view cache API and a logger for its class. Every dependency except the logger comes
 * from the Koin scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.map_co2.MapViewCacheRepositoryDefault
import com.lanberix.streamline.data.map_co2.api.ViewCacheApi
import com.lanberix.streamline.domain.common.DeviceService
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.domain.repository.ModelsRepository
import com.lanberix.streamline.domain.repository.RecordsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MapViewCacheRepositoryDefinition {
    /**
     * Named arguments are evaluated in the order written, so the scope lookups run top to bottom.
     * Every dependency must already be resolvable, and the first missing one stops construction.
     */
    operator fun invoke(scope: Scope, parameters: DefinitionParameters) = MapViewCacheRepositoryDefault(
        recordsRepository = scope.get<RecordsRepository>(),
        modelsRepository = scope.get<ModelsRepository>(),
        modelResourcesRepository = scope.get<ModelResourcesRepository>(),
        logger = LoggerFactory.getLogger(MapViewCacheRepositoryDefault::class.java),
        deviceService = scope.get<DeviceService>(),
        networkManager = scope.get<NetworkManager>(),
        api = scope.get<ViewCacheApi>(),
    )
}
