/*
 * Koin definition that wraps one scope-resolved dependency, typed by its constructor parameter,
 * into the default REST API provider and ignores definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.net.retrofit.RestApiProviderDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RestApiProviderDefinition: (Scope, DefinitionParameters) -> RestApiProviderDefault {
    override fun invoke(p1: Scope, p2: DefinitionParameters): RestApiProviderDefault {
        return RestApiProviderDefault(p1.get())
    }
}
