/*
 * Abstract raw SQL DAO typed to RtlItemEntity; the shown subclass supplies the structure and the
 * mapping.
 */
package com.lanberix.streamline.data.dao.rtl

import com.lanberix.streamline.data.dao.RawSqlDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

abstract class RtlItemsDao(databaseProvider: DatabaseProvider, logger: Logger) :
    RawSqlDao<RtlItemEntity>(databaseProvider, logger)
