/*
 * Builds the GeoJSON repository from a logger named for its class and the GeoJsonApi taken from
 * the Koin scope, exposed as a callable object.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.geojson.api.GeoJsonApi
import com.lanberix.streamline.data.geojson.repository.GeoJsonRepositoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GeoJsonRepositoryDefinition {
    operator fun invoke(scope: Scope, parameters: DefinitionParameters) = GeoJsonRepositoryDefault(
        logger = LoggerFactory.getLogger(GeoJsonRepositoryDefault::class.java),
        geoJsonApi = scope.get<GeoJsonApi>(),
    )
}
