/*
 * Supplies Koin with a RecordHeadersDao implemented by RawSqlRecordHeadersDao, which gets its
 * database access from the scope's DatabaseProvider and logs to a logger named for that class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.record_header.RawSqlRecordHeadersDao
import com.lanberix.streamline.data.dao.record_header.RecordHeadersDao
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RecordHeadersDaoDefinition: (Scope, DefinitionParameters) -> RecordHeadersDao {
    /**
     * Each call constructs a new DAO instance.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RecordHeadersDao = RawSqlRecordHeadersDao(
        dbProvider = scope.get<DatabaseProvider>(),
        logger = LoggerFactory.getLogger(RawSqlRecordHeadersDao::class.java),
    )
}
