/*
 * Binds the RTL items raw SQL DAO to RtlItemsStructure for its table layout, and maps each cursor
 * row to an RtlItemEntity by position.
 */
package com.lanberix.streamline.data.dao.rtl

import android.database.Cursor

import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

class RawSqlRtlItemsDao(dbProvider: DatabaseProvider, logger: Logger) :
    RtlItemsDao(dbProvider, logger) {

    override val structure: Structure<RtlItemEntity> get() = RtlItemsStructure

    override fun cursorToEntity(cursor: Cursor) = RtlItemEntity(cursor)
}
