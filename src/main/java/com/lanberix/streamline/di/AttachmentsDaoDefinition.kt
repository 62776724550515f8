/*
 * Supplies Koin with an AttachmentsDao backed by RawSqlAttachmentsDao, wiring in the scope's
 * DatabaseProvider and a logger named after the implementation class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.attachment.AttachmentsDao
import com.lanberix.streamline.data.dao.attachment.RawSqlAttachmentsDao
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AttachmentsDaoDefinition: (Scope, DefinitionParameters) -> AttachmentsDao {
    /**
     * The DefinitionParameters are unused, and scope.get fails if no DatabaseProvider is
     * registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AttachmentsDao = RawSqlAttachmentsDao(
        dbProvider = scope.get<DatabaseProvider>(),
        logger = LoggerFactory.getLogger(RawSqlAttachmentsDao::class.java),
    )
}
