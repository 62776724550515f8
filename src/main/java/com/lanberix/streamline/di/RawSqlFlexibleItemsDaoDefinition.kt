/*
 * Builds RawSqlFlexibleItemsDao for Koin from the scope's DatabaseProvider plus a logger named for
 * the DAO class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.flexible.RawSqlFlexibleItemsDao
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RawSqlFlexibleItemsDaoDefinition: (Scope, DefinitionParameters) -> RawSqlFlexibleItemsDao {
    /**
     * Exposes the concrete DAO type rather than an interface, and the parameters are not read.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = RawSqlFlexibleItemsDao(
            dbProvider = scope.get<DatabaseProvider>(),
            logger = LoggerFactory.getLogger(RawSqlFlexibleItemsDao::class.java),
    )
}
