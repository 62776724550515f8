/*
 * Declares the comment DAO contract on top of RawSqlDao and adds one query for the records whose
 * comments hold offline edits; RawSqlCommentsDao implements it.
 */
package com.lanberix.streamline.data.dao.comment

import com.lanberix.streamline.data.dao.RawSqlDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

internal abstract class CommentsDao(
    databaseProvider: DatabaseProvider,
    logger: Logger
) : RawSqlDao<CommentEntity>(databaseProvider, logger) {

    /**
     * Get list of record ids which have edited comments
     */
    abstract fun queryForOfflineEditedRecordIds(model: Int, server: String): List<Int>
}
