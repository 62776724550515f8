/*
 * Koin definition function that builds Migration19to20Impl for the container.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration19to20Impl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration19to20Definition : Function2<Scope, DefinitionParameters, Migration19to20Impl> {
    /**
     * Context and MultiServerProvider are resolved from the scope by the type of their constructor
     * slot, while the logger is obtained from LoggerFactory for this class.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration19to20Impl = Migration19to20Impl(
        scope.get(), //Context
        LoggerFactory.getLogger(Migration19to20Impl::class.java),
        scope.get() //MultiServerProvider
    )
}
