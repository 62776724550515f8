/*
 * Koin definition function that builds Migration15To16Impl from two containers: Koin supplies the
 * context and multi-server provider, and DependencyInjector supplies the config provider.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_core.adapter.db.Migration15To16Impl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object Migration15To16Definition : Function2<Scope, DefinitionParameters, Migration15To16Impl> {
    /**
     * ConfigProviderImpl is fetched by class from DependencyInjector, not resolved through this
     * scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Migration15To16Impl = Migration15To16Impl(
        scope.get(), //Context
        LoggerFactory.getLogger(Migration15To16Impl::class.java),
        scope.get(), //MultiServerProvider
        DependencyInjector.getInstance(ConfigProviderImpl::class.java)
    )
}
