/*
 * Supplies Koin with a definition that constructs LogRequestQueueJobProviderAdapter, which takes
 * no dependencies and never reads the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.LogRequestQueueJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogRequestQueueJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, LogRequestQueueJobProviderAdapter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): LogRequestQueueJobProviderAdapter {
        // A new adapter per invocation; whether the container hands out one shared instance
        // depends on this definition's registration.
        return LogRequestQueueJobProviderAdapter()
    }
}
