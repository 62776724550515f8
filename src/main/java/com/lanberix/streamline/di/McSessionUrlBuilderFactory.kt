/*
 * Provides a Koin definition for the session URL builder, whose only dependency is a multi-server
 * provider resolved from the calling scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.ui.fragments.embedded_page.vm.McSessionUrlBuilderImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object McSessionUrlBuilderFactory : (Scope, DefinitionParameters) -> McSessionUrlBuilderImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): McSessionUrlBuilderImpl {
        return McSessionUrlBuilderImpl(
            multiServerProvider = scope.get()
        )
    }
}
