/*
 * Supplies Koin with an RtlItemsDao implemented by RawSqlRtlItemsDao, using the scope's
 * DatabaseProvider and a logger for that class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.rtl.RawSqlRtlItemsDao
import com.lanberix.streamline.data.dao.rtl.RtlItemsDao
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RtlItemsDaoDefinition: (Scope, DefinitionParameters) -> RtlItemsDao {
    /**
     * DefinitionParameters is unused and is present only to fit the function type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RtlItemsDao = RawSqlRtlItemsDao(
        dbProvider = scope.get<DatabaseProvider>(),
        logger = LoggerFactory.getLogger(RawSqlRtlItemsDao::class.java),
    )
}
