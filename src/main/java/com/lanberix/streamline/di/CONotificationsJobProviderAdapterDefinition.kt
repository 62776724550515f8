/*
 * Supplies Koin with a definition that constructs CONotificationsJobProviderAdapter, which takes
 * no dependencies, so resolving it never reads the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.CONotificationsJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CONotificationsJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, CONotificationsJobProviderAdapter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): CONotificationsJobProviderAdapter {
        // Each invocation returns a new adapter; whether Koin reuses it depends on how this
        // definition is registered.
        return CONotificationsJobProviderAdapter()
    }
}
