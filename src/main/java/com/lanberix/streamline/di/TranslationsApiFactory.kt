/*
 * Creates the translations API client as a Koin definition function, pulling the REST provider and
 * request creator from the scope it is called with.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.data.translation.api.TranslationsApiDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TranslationsApiFactory
  : Function2<Scope, DefinitionParameters, TranslationsApiDefault> {
  // Definition parameters play no part here, and each call returns a new client with a logger
  // named after its class.
  override fun invoke(
    scope: Scope,
    parameters: DefinitionParameters,
  ): TranslationsApiDefault {
    return TranslationsApiDefault(
      LoggerFactory.getLogger(TranslationsApiDefault::class.java),
      scope.get<RestApiProvider>(),
      scope.get<ApiRequestCreator>()
    )
  }
}
