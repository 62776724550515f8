/*
 * Assembles the URL creator for Koin from a class-named logger, the COProviderImpl instance looked
 * up in DependencyInjector, and a global script executor resolved from the Koin scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.ui.fragments.embedded_page.vm.UrlCreatorImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UrlCreatorFactory : (Scope, DefinitionParameters) -> UrlCreatorImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UrlCreatorImpl {
        // Only globalScriptExecutor depends on the scope; the other two arguments come from
        // outside Koin.
        return UrlCreatorImpl(
            logger = LoggerFactory.getLogger(UrlCreatorImpl::class.java),
            coProvider = DependencyInjector.getInstance(COProviderImpl::class.java),
            globalScriptExecutor = scope.get()
        )
    }
}
