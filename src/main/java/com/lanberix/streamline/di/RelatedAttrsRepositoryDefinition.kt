/*
 * Creates the related attributes repository with a logger for its class and the DatabaseProvider
 * from the Koin scope, rather than an individual DAO.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.data.related_attrs.repository.RelatedAttrsRepositoryDefault
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RelatedAttrsRepositoryDefinition {
    operator fun invoke(scope: Scope, parameters: DefinitionParameters) = RelatedAttrsRepositoryDefault(
        logger = LoggerFactory.getLogger(RelatedAttrsRepositoryDefault::class.java),
        databaseProvider = scope.get<DatabaseProvider>(),
    )
}
