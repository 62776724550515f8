/*
 * Supplies a Koin definition that creates the quick-search filter parser, which needs no
 * dependencies.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co.presenter.quick_search.FilterParserImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FilterParserFactory : (Scope, DefinitionParameters) -> FilterParserImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FilterParserImpl {
        // Scope and parameters go unused; each call constructs a new parser.
        return FilterParserImpl()
    }
}
