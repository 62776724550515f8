/*
 * Builds the navigation helper for Koin by drawing on two containers. Most collaborators come from
 * the static DependencyInjector by concrete implementation class, and only the scheduler logic is
 * resolved from the Koin scope. ManagersModule registers this definition as a singleton, so these
 * lookups run once, on the first request for NavigationHelper.
 */
package com.lanberix.streamline.di

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.navigation.NavigationHelperImpl
import com.lanberix.streamline.navigation.NavigationManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NavigationHelperDefinition: (Scope, DefinitionParameters) -> NavigationHelperImpl {
    override fun invoke(p1: Scope, p2: DefinitionParameters): NavigationHelperImpl {
        // Each DependencyInjector lookup names an implementation class, so those instances must
        // already be obtainable there before Koin first resolves the helper. The logger is created
        // per class rather than injected, and the definition parameters in p2 are not read.
        return  NavigationHelperImpl(
        logger = LoggerFactory.getLogger(
            NavigationHelperImpl::class.java
        ),
        toastProvider = DependencyInjector.getInstance(ToastProviderImpl::class.java) ,
        navigationManager = DependencyInjector.getInstance(NavigationManager::class.java),
        configProvider= DependencyInjector.getInstance(ConfigProviderImpl::class.java),
        coProvider = DependencyInjector.getInstance(COProviderImpl::class.java),
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java),
        l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java),
        permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider::class.java),
        uschedulerLogic = p1.get(),
        mainMenuPresenter = DependencyInjector.getInstance(MainMenuPresenterImpl::class.java)
    )


    }


}
