/*
 * Builds a FilterMatcherCreatorDefault for Koin; the object is itself the definition function, so
 * a module declaration can take it directly.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co_core.adapter.FilterMatcherCreatorDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FilterMatcherCreatorFactory : (Scope, DefinitionParameters) -> FilterMatcherCreatorDefault {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FilterMatcherCreatorDefault {
        return FilterMatcherCreatorDefault()
    }

}
