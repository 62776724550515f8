/*
 * Koin definition that assembles the default OkHttp client factory from four scope-resolved
 * dependencies plus a logger named after the factory class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.OkHttpClientFactoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OkHttpClientFactoryDefinition: (Scope, DefinitionParameters) -> OkHttpClientFactoryDefault {
    override fun invoke(p1: Scope, p2: DefinitionParameters): OkHttpClientFactoryDefault {
        // Each positional get() infers its type from the matching constructor parameter and fails
        // at resolution if the scope has no definition for it.
        return OkHttpClientFactoryDefault(p1.get(),
            p1.get(),
            p1.get(),
            p1.get(),
            LoggerFactory.getLogger(
                OkHttpClientFactoryDefault::class.java))
    }
}
