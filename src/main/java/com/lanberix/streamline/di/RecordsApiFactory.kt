/*
 * Builds the records API client for Koin from the REST provider and request creator in the
 * resolving scope; being internal, it can only be registered from inside this module.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.data.record.api.RecordsApiDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RecordsApiFactory
  : Function2<Scope, DefinitionParameters, RecordsApiDefault> {
  // The parameters are ignored, and if either dependency is missing from the scope, scope.get
  // throws.
  override fun invoke(
    scope: Scope,
    parameters: DefinitionParameters,
  ): RecordsApiDefault {
    return RecordsApiDefault(
      LoggerFactory.getLogger(RecordsApiDefault::class.java),
      scope.get<RestApiProvider>(),
      scope.get<ApiRequestCreator>()
    )
  }
}
