/*
 * Builds the dynamic-parameters DAO for Koin, combining a SqlQueryCreatorFactory and a
 * DatabaseProvider resolved from the scope with a logger for the implementation class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.data.dao.dynamic.RawSqlDynamicParametersDao
import com.lanberix.streamline.data.dao.dynamic.SqlQueryCreatorFactory
import com.lanberix.streamline.data.db.DatabaseProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RawSqlDynamicParametersDaoDefinition: (Scope, DefinitionParameters) -> RawSqlDynamicParametersDao {
    /**
     * There is no explicit return type, so the result is the concrete RawSqlDynamicParametersDao,
     * which matches the object's function type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = RawSqlDynamicParametersDao(
        sqlQueryCreatorFactory = scope.get<SqlQueryCreatorFactory>(),
        dbProvider = scope.get<DatabaseProvider>(),
        logger = LoggerFactory.getLogger(RawSqlDynamicParametersDao::class.java),
    )
}
