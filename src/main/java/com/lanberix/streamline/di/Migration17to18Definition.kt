/*
 * Koin definition function that builds Migration17to18Impl from a context, a class-specific logger
 * and a multi-server provider.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration17to18Impl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration17to18Definition : Function2<Scope, DefinitionParameters, Migration17to18Impl> {
    /**
     * Both scope.get() calls resolve through Koin, so creating this migration fails if either type
     * is not registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration17to18Impl = Migration17to18Impl(
        scope.get(), //Context
        LoggerFactory.getLogger(Migration17to18Impl::class.java),
        scope.get() //MultiServerProvider
    )
}
