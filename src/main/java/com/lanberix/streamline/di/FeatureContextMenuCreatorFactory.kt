/*
 * Creates the context-menu builder for GeoJSON features from a logger named after that class and a
 * model resources repository resolved from the Koin scope; the definition parameters are not used.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import com.lanberix.streamline.ui.fragments.geojsonview.vm.actions.FeatureContextMenuCreatorImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FeatureContextMenuCreatorFactory : Function2<Scope, DefinitionParameters, FeatureContextMenuCreatorImpl> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FeatureContextMenuCreatorImpl {
        val logger = LoggerFactory.getLogger(FeatureContextMenuCreatorImpl::class.java)
        // Koin throws here if the scope has no ModelResourcesRepository definition.
        val modelResourcesRepository = scope.get<ModelResourcesRepository>()

        return FeatureContextMenuCreatorImpl(
            logger,
            modelResourcesRepository
        )
    }
}
