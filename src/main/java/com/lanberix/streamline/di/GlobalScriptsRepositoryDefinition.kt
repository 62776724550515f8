/*
 * Builds a GlobalScriptsRepositoryDefault for Koin, passing a logger tagged with the repository
 * class, then the scripts API, then the database provider, both taken from the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.global_scripts.api.GlobalScriptsApi
import com.lanberix.streamline.data.global_scripts.repository.GlobalScriptsRepositoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The parameters go unused; both dependencies must be resolvable from the scope when Koin invokes
 * this.
 */
internal object GlobalScriptsRepositoryDefinition : (Scope, DefinitionParameters) -> GlobalScriptsRepositoryDefault {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): GlobalScriptsRepositoryDefault =
        GlobalScriptsRepositoryDefault(
            LoggerFactory.getLogger(GlobalScriptsRepositoryDefault::class.java),
            scope.get<GlobalScriptsApi>(),
            scope.get<DatabaseProvider>(),
        )
}
