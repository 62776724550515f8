/*
 * Koin definition function that builds Migration20to21Impl from a context, a class-specific logger
 * and a multi-server provider.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration20to21Impl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration20to21Definition : Function2<Scope, DefinitionParameters, Migration20to21Impl> {
    /**
     * The definition parameters are not read; both injected values come from the Koin scope,
     * matched by constructor parameter type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration20to21Impl = Migration20to21Impl(
        scope.get(), //Context
        LoggerFactory.getLogger(Migration20to21Impl::class.java),
        scope.get() //MultiServerProvider
    )
}
