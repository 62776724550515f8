package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.repository.UserRepository

class UserRepositoryDefault : UserRepository {
    /**
     * The provider is resolved once, when this repository is constructed, and every call goes
     * through it.
     */
    val userProvider: UserProvider = DependencyInjector.getInstance(
        UserProviderImpl::class.java
    )

    override fun getSession(server: String): String {
        // No session before the first login (the provider returns null then): an empty one.
        return userProvider.getSession(server) ?: ""
    }
}
