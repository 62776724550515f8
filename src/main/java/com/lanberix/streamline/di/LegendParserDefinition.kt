/*
 * Koin definition that creates LegendParserImpl, passing only a logger from LoggerFactory for that
 * class; the scope and parameters are unused.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.ui.fragments.geojsonview.logic.LegendParserImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LegendParserDefinition : (Scope, DefinitionParameters) -> LegendParserImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegendParserImpl =
        LegendParserImpl(LoggerFactory.getLogger(LegendParserImpl::class.java))
}
