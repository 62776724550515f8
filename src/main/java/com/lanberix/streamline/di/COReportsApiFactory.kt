/*
 * Creates the reports API client for Koin: the object is a two-argument function that Koin calls
 * with the resolving scope, which supplies the REST provider and request creator.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.co_report.api.COReportsApiDefault
import com.lanberix.streamline.data.net.requestBuilder.ApiRequestCreator
import com.lanberix.streamline.data.net.retrofit.RestApiProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object COReportsApiFactory
    : Function2<Scope, DefinitionParameters, COReportsApiDefault> {

    // The definition parameters are ignored, and each call builds a new client with a logger named
    // after its class.
    override fun invoke(scope: Scope, parameters: DefinitionParameters): COReportsApiDefault {
        return COReportsApiDefault(
            LoggerFactory.getLogger(COReportsApiDefault::class.java),
            scope.get<RestApiProvider>(),
            scope.get<ApiRequestCreator>()
        )
    }
}
