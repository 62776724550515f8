/*
 * Koin definition function that builds Migration18to19Impl from a context, a class-specific logger
 * and a multi-server provider.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration18to19Impl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration18to19Definition : Function2<Scope, DefinitionParameters, Migration18to19Impl> {
    /**
     * Scope and parameters supply nothing beyond the two Koin lookups, which are matched to
     * constructor slots by type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration18to19Impl = Migration18to19Impl(
        scope.get(), //Context
        LoggerFactory.getLogger(Migration18to19Impl::class.java),
        scope.get() //MultiServerProvider
    )
}
