/*
 * Koin definition that builds SignatureViewModelImpl from a logger for that class, four instances
 * fetched from DependencyInjector by concrete class, and a final dependency resolved from the Koin
 * scope.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.ui.fragments.signature.vm.SignatureViewModelImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SignatureViewModelDefinition : (Scope, DefinitionParameters) -> SignatureViewModelImpl {
    /**
     * Arguments are evaluated left to right on each invocation, so the four DependencyInjector
     * lookups run before scope.get(), whose type comes from the constructor's sixth parameter.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SignatureViewModelImpl =
        SignatureViewModelImpl(LoggerFactory.getLogger(SignatureViewModelImpl::class.java), DependencyInjector.getInstance(L10NProviderImpl::class.java), DependencyInjector.getInstance(NavigationManager::class.java), DependencyInjector.getInstance(CustomPermissionProvider::class.java), DependencyInjector.getInstance(NetworkManagerImpl::class.java), scope.get())
}
