/*
 * Creates the model resources repository with a logger for its own class and an AppearanceHelper
 * resolved from the Koin scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.repositories.ModelResourcesRepositoryDefault
import com.lanberix.streamline.domain.helper.AppearanceHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ModelResourcesRepositoryDefinition {
    /**
     * Returns the concrete ModelResourcesRepositoryDefault type rather than a domain interface.
     */
    operator fun invoke(scope: Scope, parameters: DefinitionParameters): ModelResourcesRepositoryDefault {
        return ModelResourcesRepositoryDefault(
            logger = LoggerFactory.getLogger(ModelResourcesRepositoryDefault::class.java),
            appearanceHelper = scope.get<AppearanceHelper>(),
        )
    }
}
