/*
 * Acts as the Koin definition for the scheduler API client, resolving the REST provider and
 * request creator from the calling scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import com.lanberix.streamline.data.uscheduler.api.USchedulerApiDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object USchedulerApiFactory
  : Function2<Scope, DefinitionParameters, USchedulerApiDefault> {
  // Parameters are ignored, and the constructor takes the logger, then the provider, then the
  // request creator, in that order.
  override fun invoke(
    scope: Scope,
    parameters: DefinitionParameters,
  ): USchedulerApiDefault {
    return USchedulerApiDefault(
      LoggerFactory.getLogger(USchedulerApiDefault::class.java),
      scope.get<RestApiProvider>(),
      scope.get<ApiRequestCreator>()
    )
  }
}
