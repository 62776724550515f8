/*
 * Koin definition function that builds Migration13to14Impl for the container.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration13to14Impl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration13to14Definition : Function2<Scope, DefinitionParameters, Migration13to14Impl> {
    /**
     * Each scope.get() takes its type from the constructor slot it fills, so these three
     * dependencies must be registered in the Koin scope or creation fails.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration13to14Impl = Migration13to14Impl(
        scope.get(), // Context
        LoggerFactory.getLogger(Migration13to14Impl::class.java),
        scope.get(), // MultiServerProvider
        scope.get() // DeviceService
    )
}
