/*
 * Builds the view cache API client for Koin, taking the REST provider and request creator from the
 * scope and adding a logger named after the client class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.map_co2.api.ViewCacheApiDefault
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ViewCacheApiFactory
    : Function2<Scope, DefinitionParameters, ViewCacheApiDefault> {

    // The definition parameters are not read, and each call yields a new client rather than a
    // shared one.
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ViewCacheApiDefault {
        return ViewCacheApiDefault(
            LoggerFactory.getLogger(ViewCacheApiDefault::class.java),
            scope.get<RestApiProvider>(),
            scope.get<ApiRequestCreator>()
        )
    }
}
