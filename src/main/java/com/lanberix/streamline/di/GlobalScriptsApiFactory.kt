/*
 * Acts as the Koin definition for the global scripts API client, resolving the REST provider and
 * request creator from the calling scope and attaching a class-named logger.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.global_scripts.api.GlobalScriptsApiDefault
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GlobalScriptsApiFactory
  : Function2<Scope, DefinitionParameters, GlobalScriptsApiDefault> {
  // Definition parameters are not used, and every invocation builds a new client instead of
  // reusing one.
  override fun invoke(
    scope: Scope,
    parameters: DefinitionParameters,
  ): GlobalScriptsApiDefault {
    return GlobalScriptsApiDefault(
      LoggerFactory.getLogger(GlobalScriptsApiDefault::class.java),
      scope.get<RestApiProvider>(),
      scope.get<ApiRequestCreator>()
    )
  }
}
