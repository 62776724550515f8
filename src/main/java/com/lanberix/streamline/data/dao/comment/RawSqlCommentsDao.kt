/*
 * Implements the comment DAO with raw SQL, using CommentsStructure for the table layout and
 * CommentEntity's cursor constructor for mapping rows.
 */
package com.lanberix.streamline.data.dao.comment

import android.database.Cursor
import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.AttachmentStatus

internal class RawSqlCommentsDao(
    dbProvider: DatabaseProvider,
    logger: Logger
) : CommentsDao(dbProvider, logger) {

    override val structure: Structure<CommentEntity> get() = CommentsStructure

    override fun cursorToEntity(cursor: Cursor): CommentEntity = CommentEntity(cursor)

    override fun queryForOfflineEditedRecordIds(model: Int, server: String): List<Int> {
        val tableName = structure.getTableName(model, server)
        // Returns each record id once if at least one of its comments has a non-null status other
        // than SYNC; the table name depends on both model and server.
        val selectQuery = "SELECT DISTINCT record_id " +
            "FROM $tableName " +
            "WHERE status IS NOT NULL AND status IS NOT ${AttachmentStatus.SYNC.id}"
        return queryForRecordIdsByQuery(selectQuery)
    }
}
