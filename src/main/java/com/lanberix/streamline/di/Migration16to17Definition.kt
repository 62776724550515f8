/*
 * Koin definition function that builds Migration16to17Impl for the container.
 */
package com.lanberix.streamline.di

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration16to17Impl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration16to17Definition : Function2<Scope, DefinitionParameters, Migration16to17Impl> {
    /**
     * The two scope.get() calls resolve by the parameter type of the slot they fill, so argument
     * order must follow the constructor; the logger is created directly, not injected.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration16to17Impl = Migration16to17Impl(
        scope.get(), //Context
        LoggerFactory.getLogger(Migration16to17Impl::class.java),
        scope.get() //MultiServerProvider
    )
}
