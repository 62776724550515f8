/*
 * Binds the related-items raw SQL DAO to RelatedItemsStructure for its table layout, and builds
 * each RelatedItemEntity from a cursor row by column position.
 */
package com.lanberix.streamline.data.dao.related

import android.database.Cursor

import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

class RawSqlRelatedItemsDao(dbProvider: DatabaseProvider, logger: Logger) :
    RelatedItemsDao(dbProvider, logger) {

    override val structure: Structure<RelatedItemEntity> get() = RelatedItemsStructure

    override fun cursorToEntity(cursor: Cursor) = RelatedItemEntity(cursor)
}
