/*
 * Supplies a fresh ModelsRepositoryDefault, which takes nothing from the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.co.repositories.ModelsRepositoryDefault
import com.lanberix.streamline.domain.repository.ModelsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ModelsRepositoryDefinition {
    /**
     * Typed as ModelsRepository, so callers see only the domain type.
     */
    operator fun invoke(scope: Scope, parameters: DefinitionParameters): ModelsRepository {
        return ModelsRepositoryDefault()
    }
}
