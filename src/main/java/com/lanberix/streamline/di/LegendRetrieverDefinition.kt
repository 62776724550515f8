/*
 * Builds a LegendRetrieverDefault for Koin by resolving a ConfigProvider from the calling scope
 * and passing it to the constructor. The definition parameters are not read.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.domain.providers.ConfigProvider
import com.lanberix.streamline.domain.uscheduler.legendRetriever.LegendRetrieverDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LegendRetrieverDefinition : Function2<Scope, DefinitionParameters, LegendRetrieverDefault> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LegendRetrieverDefault {
        val configProvider = scope.get<ConfigProvider>()
        return LegendRetrieverDefault(configProvider)
    }
}
