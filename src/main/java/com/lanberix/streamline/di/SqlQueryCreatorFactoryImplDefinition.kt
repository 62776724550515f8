/*
 * Builds SqlQueryCreatorFactoryImpl for Koin, injecting the ModelResourcesRepository found in the
 * resolving scope.
 */
package com.lanberix.streamline.di

import com.lanberix.streamline.data.dao.dynamic.SqlQueryCreatorFactoryImpl
import com.lanberix.streamline.domain.repository.ModelResourcesRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SqlQueryCreatorFactoryImplDefinition: (Scope, DefinitionParameters) -> SqlQueryCreatorFactoryImpl {
    /**
     * Unlike the DAO definitions, this wires no DatabaseProvider or logger, so the repository is
     * the sole dependency.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = SqlQueryCreatorFactoryImpl(
        modelResourcesRepository = scope.get<ModelResourcesRepository>(),
    )
}
