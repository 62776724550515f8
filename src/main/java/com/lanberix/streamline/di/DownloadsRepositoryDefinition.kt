/*
 * Builds a DownloadsRepositoryDefault for Koin from a logger tagged with its class and the scope's
 * DatabaseProvider; it needs no API.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.download.DownloadsRepositoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DownloadsRepositoryDefinition : (Scope, DefinitionParameters) -> DownloadsRepositoryDefault {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters,
    ): DownloadsRepositoryDefault {
        // Resolved each time invoke runs, so DatabaseProvider must already be declared in Koin;
        // the parameters are never read.
        val provider = scope.get<DatabaseProvider>()
        return DownloadsRepositoryDefault(
            LoggerFactory.getLogger(DownloadsRepositoryDefault::class.java),
            provider,
        )
    }
}
