/*
 * Supplies Koin with a definition constructing LogRequestJobProviderAdapter, which needs no
 * dependencies, so the scope is never consulted.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.LogRequestJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, LogRequestJobProviderAdapter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): LogRequestJobProviderAdapter {
        // Each call yields a new adapter; how often that happens depends on how Koin registers
        // this definition.
        return LogRequestJobProviderAdapter()
    }
}
