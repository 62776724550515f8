/*
 * Supplies Koin with a definition constructing SafetyModeJobProviderAdapter, which takes no
 * dependencies and never reads the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.SafetyModeJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SafetyModeJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, SafetyModeJobProviderAdapter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): SafetyModeJobProviderAdapter {
        // Each call produces a new adapter; whether Koin caches it depends on how this definition
        // is registered.
        return SafetyModeJobProviderAdapter()
    }
}
