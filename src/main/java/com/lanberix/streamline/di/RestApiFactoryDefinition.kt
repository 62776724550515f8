/*
 * Koin definition for the default REST API factory, built from two scope-resolved dependencies and
 * a logger named after the factory class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.net.retrofit.factory.RestApiFactoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RestApiFactoryDefinition: (Scope, DefinitionParameters) -> RestApiFactoryDefault {
    override fun invoke(p1: Scope, p2: DefinitionParameters): RestApiFactoryDefault {
        // Both positional get() calls take their types from the constructor, so a missing
        // definition surfaces when this factory is first resolved.
        return RestApiFactoryDefault(p1.get(),p1.get(),
            LoggerFactory.getLogger(
                RestApiFactoryDefault::class.java))
    }
}
