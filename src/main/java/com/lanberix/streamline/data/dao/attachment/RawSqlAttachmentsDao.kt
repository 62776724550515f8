/*
 * Raw SQL attachments DAO that supplies AttachmentsStructure as its schema, builds the record-id
 * queries as SQL text and maps cursor rows through AttachmentEntity's cursor constructor.
 */
package com.lanberix.streamline.data.dao.attachment

import android.database.Cursor
import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.AttachmentStatus

class RawSqlAttachmentsDao(
    dbProvider: DatabaseProvider,
    logger: Logger
) : AttachmentsDao(dbProvider, logger) {

    override val structure: Structure<AttachmentEntity>
        get() = AttachmentsStructure

    override fun queryForAllRecordIds(model: Int, server: String) =
        queryForRecordIdsByQuery(
            "SELECT DISTINCT record_id FROM ${structure.getTableName(model, server)}"
        )

    /**
     * A record qualifies when any of its attachments has an offline edit or a non-null status
     * other than SYNC. DISTINCT lists each record once.
     */
    override fun queryForOfflineEditedRecordIds(model: Int, server: String) =
        queryForRecordIdsByQuery(
            "SELECT DISTINCT record_id FROM ${structure.getTableName(model, server)} WHERE " +
                    "offline_edit IS NOT NULL OR " +
                    "(status IS NOT ${AttachmentStatus.SYNC.id} AND status IS NOT NULL)"
        )

    override fun cursorToEntity(cursor: Cursor) =
        AttachmentEntity(cursor)

}
