/*
 * Supplies Koin with a definition that constructs JournalSyncJobProviderAdapter, which takes no
 * dependencies and so never reads the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.JournalSyncJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JournalSyncJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, JournalSyncJobProviderAdapter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): JournalSyncJobProviderAdapter {
        // A new adapter is returned per invocation; reuse depends on whether this definition is
        // registered as single or factory.
        return JournalSyncJobProviderAdapter()
    }
}
