/*
 * A Koin definition function that builds a new NearSiteNotificationJobProviderAdapter on each
 * call, ignoring the scope and the definition parameters it receives.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.NearSiteNotificationJobProviderAdapter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NearSiteNotificationJobProviderAdapterDefinition : Function2<Scope, DefinitionParameters, NearSiteNotificationJobProviderAdapter> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): NearSiteNotificationJobProviderAdapter {
        return NearSiteNotificationJobProviderAdapter()
    }
}
