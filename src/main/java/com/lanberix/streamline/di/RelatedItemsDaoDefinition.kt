/*
 * Supplies Koin with a RelatedItemsDao backed by RawSqlRelatedItemsDao, injecting the scope's
 * DatabaseProvider and a logger named for the implementation.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.related.RawSqlRelatedItemsDao
import com.lanberix.streamline.data.dao.related.RelatedItemsDao
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RelatedItemsDaoDefinition: (Scope, DefinitionParameters) -> RelatedItemsDao {
    /**
     * DatabaseProvider is looked up at call time, so it must be registered before this definition
     * is first resolved.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RelatedItemsDao = RawSqlRelatedItemsDao(
        dbProvider = scope.get<DatabaseProvider>(),
        logger = LoggerFactory.getLogger(RawSqlRelatedItemsDao::class.java),
    )
}
