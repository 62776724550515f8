/*
 * Supplies Koin with a definition constructing RestartMediaJobProviderAdapter, which has no
 * dependencies, so the scope goes unread.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.RestartMediaJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RestartMediaJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, RestartMediaJobProviderAdapter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): RestartMediaJobProviderAdapter {
        // Returns a new adapter per invocation; reuse across requests depends on how Koin
        // registers this definition.
        return RestartMediaJobProviderAdapter()
    }
}
