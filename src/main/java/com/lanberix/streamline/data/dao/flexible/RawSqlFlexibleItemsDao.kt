/*
 * Concrete item DAO that gives the raw SQL base the item structure and maps each cursor row
 * through the entity's positional constructor, so the column order in the structure must match
 * that constructor.
 */
package com.lanberix.streamline.data.dao.flexible

import android.database.Cursor

import com.lanberix.streamline.data.dao.Structure
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

class RawSqlFlexibleItemsDao(
    dbProvider: DatabaseProvider,
    logger: Logger
) : FlexibleItemsDao(dbProvider, logger) {
    /**
     * Returns the same singleton object on every access.
     */
    override val structure: Structure<FlexibleItemEntity> get() {
        return FlexibleItemStructure
    }

    override fun cursorToEntity(cursor: Cursor): FlexibleItemEntity {
        return FlexibleItemEntity(cursor)
    }
}
