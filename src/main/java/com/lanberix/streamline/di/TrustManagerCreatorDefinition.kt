/*
 * Koin definition for the trust manager creator, combining the config provider and multi-server
 * provider from the scope with a logger named after the creator class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.net.retrofit.factory.okhttpclient.TrustManagerCreatorImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TrustManagerCreatorDefinition: (Scope, DefinitionParameters) -> TrustManagerCreatorImpl {
    override fun invoke(p1: Scope, p2: DefinitionParameters): TrustManagerCreatorImpl {
        // Named arguments tie each get() to its parameter, and the definition parameters in p2 are
        // not consulted.
        return TrustManagerCreatorImpl(
            configProvider = p1.get(),
            multiServerProvider = p1.get(),
            logger = LoggerFactory.getLogger(
                TrustManagerCreatorImpl::class.java)
        )
    }

}
