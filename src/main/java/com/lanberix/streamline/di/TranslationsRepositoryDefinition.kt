/*
 * Builds a TranslationsRepositoryDefault for Koin, passing a logger tagged with the repository
 * class, then the translations API, then the database provider, both taken from the scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.translation.api.TranslationsApi
import com.lanberix.streamline.data.translation.repository.TranslationsRepositoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The parameters go unused; the scope must resolve both dependencies whenever Koin invokes this.
 */
internal object TranslationsRepositoryDefinition : (Scope, DefinitionParameters) -> TranslationsRepositoryDefault {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): TranslationsRepositoryDefault =
        TranslationsRepositoryDefault(
            LoggerFactory.getLogger(TranslationsRepositoryDefault::class.java),
            scope.get<TranslationsApi>(),
            scope.get<DatabaseProvider>(),
        )
}
