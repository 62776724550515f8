/*
 * Abstract DAO for attachment rows that adds two lookups returning record ids from the table
 * picked by model and server.
 */
package com.lanberix.streamline.data.dao.attachment

import com.lanberix.streamline.data.dao.RawSqlDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

abstract class AttachmentsDao(
    databaseProvider: DatabaseProvider,
    logger: Logger
) : RawSqlDao<AttachmentEntity>(databaseProvider, logger) {

    abstract fun queryForAllRecordIds(model: Int, server: String): List<Int>

    abstract fun queryForOfflineEditedRecordIds(model: Int, server: String): List<Int>

}
