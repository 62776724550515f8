/*
 * Supplies Koin with a CommentsDao backed by RawSqlCommentsDao, taking the DatabaseProvider from
 * the resolving scope and a logger tagged with the implementation class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.comment.CommentsDao
import com.lanberix.streamline.data.dao.comment.RawSqlCommentsDao
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CommentsDaoDefinition: (Scope, DefinitionParameters) -> CommentsDao {
    /**
     * The declared return type is the interface, so callers depend only on CommentsDao.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CommentsDao = RawSqlCommentsDao(
        dbProvider = scope.get<DatabaseProvider>(),
        logger = LoggerFactory.getLogger(RawSqlCommentsDao::class.java),
    )
}
