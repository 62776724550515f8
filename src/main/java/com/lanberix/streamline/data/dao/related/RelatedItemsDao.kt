/*
 * Abstract raw SQL DAO typed to RelatedItemEntity; the shown subclass supplies the structure and
 * the cursor mapping.
 */
package com.lanberix.streamline.data.dao.related

import com.lanberix.streamline.data.dao.RawSqlDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

abstract class RelatedItemsDao(databaseProvider: DatabaseProvider, logger: Logger) :
    RawSqlDao<RelatedItemEntity>(databaseProvider, logger)
