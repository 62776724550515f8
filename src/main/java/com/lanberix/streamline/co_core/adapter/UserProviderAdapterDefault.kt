/*
 * Exposes the domain UserProvider interface by delegating each query to the core controller's
 * UserProviderImpl from DependencyInjector; only getCurrentUserId adds logic of its own.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.providers.UserProvider

class UserProviderAdapterDefault: UserProvider {

    /**
     * Fully qualified because the domain UserProvider that this class implements has the same
     * simple name.
     */
    private val userProvider: com.lanberix.streamline.core.controller.UserProvider
            = DependencyInjector.getInstance(UserProviderImpl::class.java)

    override fun getCurrentUserId(): Int {
            val user = userProvider.currentDefaultHostUser
            // When there is no default host user, -1 is returned as the id, so -1 stands for no
            // user here.
            return user?.id ?: -1
        }

    override fun hasLoggedUser(): Boolean = userProvider.hasLoggedUser()

    override fun hasApprovedLoggedUser(): Boolean = userProvider.hasApprovedLoggedUser()

    override fun isLogoutInProgress(): Boolean {
        return userProvider.isLogoutInProgress
    }

    override fun isUserLoggedInOffline(): Boolean {
        return userProvider.isUserLoggedInOffline
    }
}
