/*
 * Creates the login view model for Koin, pulling every collaborator from DependencyInjector by
 * concrete implementation class rather than from the Koin scope, plus a logger named after the
 * view model class.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.LogoProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.navigation.NavigationManager
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.ui.fragments.login.vm.LoginViewModelImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * As an object of this function type, it can be handed to Koin directly as a definition lambda.
 */
internal object LoginViewModelFactory : (Scope, DefinitionParameters) -> LoginViewModelImpl {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginViewModelImpl {
        // Neither scope nor parameters is consulted, so the result depends only on what
        // DependencyInjector returns for each class; those instances must be obtainable before
        // invoke runs.
        return LoginViewModelImpl(
            logger = LoggerFactory.getLogger(LoginViewModelImpl::class.java),
            l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java),
            navigationManager = DependencyInjector.getInstance(NavigationManager::class.java),
            configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java),
            logoProvider = DependencyInjector.getInstance(LogoProviderImpl::class.java),
            storageManager = DependencyInjector.getInstance(StorageManagerImpl::class.java),
            networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java),
            userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        )
    }
}
