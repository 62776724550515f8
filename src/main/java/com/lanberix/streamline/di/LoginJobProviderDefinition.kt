/*
 * Supplies the default login job provider adapter, built with no arguments, so nothing is taken
 * from the scope or the definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.LoginJobProviderAdapterDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LoginJobProviderDefinition :
    Function2<Scope, DefinitionParameters, LoginJobProviderAdapterDefault> {
    override fun invoke(
        scope: Scope,
        parameterHolder: DefinitionParameters
    ): LoginJobProviderAdapterDefault {
        return LoginJobProviderAdapterDefault()
    }
}
