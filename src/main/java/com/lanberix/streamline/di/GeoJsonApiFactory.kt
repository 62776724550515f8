/*
 * Builds the GeoJSON API client as a Koin definition function, taking the REST provider and
 * request creator from the scope Koin passes in.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.geojson.api.GeoJsonApiDefault
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GeoJsonApiFactory
  : Function2<Scope, DefinitionParameters, GeoJsonApiDefault> {
  // Definition parameters are not read, and a call fails inside scope.get if either dependency has
  // no definition in that scope.
  override fun invoke(
    scope: Scope,
    parameters: DefinitionParameters,
  ): GeoJsonApiDefault {
    return GeoJsonApiDefault(
      LoggerFactory.getLogger(GeoJsonApiDefault::class.java),
      scope.get<RestApiProvider>(),
      scope.get<ApiRequestCreator>()
    )
  }
}
