package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_js.wrapper.JSUiParentObjectCreatorImpl
import com.lanberix.streamline.navigation.NavigationManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin single definition that builds the JS UI parent object creator from
 * dependencies held by the legacy [DependencyInjector].
 */
object JSUiParentObjectCreatorDefinition : (Scope, DefinitionParameters) -> JSUiParentObjectCreatorImpl {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): JSUiParentObjectCreatorImpl {
        // Scope and parameters are unused. Both arguments come from DependencyInjector, so they
        // must be registered there before Koin first resolves this definition.
        return JSUiParentObjectCreatorImpl(
            DependencyInjector.getInstance(NavigationManager::class.java),
            DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
        )
    }
}
