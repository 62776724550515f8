/*
 * Builds a NetworkManagerAdapterDefault for Koin with no dependencies; invoke reads neither the
 * scope nor the definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.NetworkManagerAdapterDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NetworkManagerAdapterFactory : (Scope, DefinitionParameters) -> NetworkManagerAdapterDefault {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NetworkManagerAdapterDefault {
        return NetworkManagerAdapterDefault()
    }

}
