/*
 * Abstract item DAO that fixes the shared raw SQL base to the item entity, leaving structure and
 * cursor mapping to a subclass.
 */
package com.lanberix.streamline.data.dao.flexible

import com.lanberix.streamline.data.dao.RawSqlDao
import com.lanberix.streamline.data.db.DatabaseProvider
import com.lanberix.streamline.domain.Logger

abstract class FlexibleItemsDao(
    databaseProvider: DatabaseProvider,
    logger: Logger,
) : RawSqlDao<FlexibleItemEntity>(databaseProvider, logger)
