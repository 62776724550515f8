/*
 * Koin definition function that builds an AppearanceOptionsParserImpl with no dependencies on each
 * call, ignoring both the scope and the definition parameters.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.ui.fragments.geojsonview.vm.AppearanceOptionsParserImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppearanceOptionsParserDefinition : (Scope, DefinitionParameters) -> AppearanceOptionsParserImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AppearanceOptionsParserImpl =
        AppearanceOptionsParserImpl()
}
