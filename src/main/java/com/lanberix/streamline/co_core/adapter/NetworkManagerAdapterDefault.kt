/*
 * Adapts the core network manager to the domain NetworkManager interface. isInternetAvailable has
 * a custom getter, so it asks the core instance again on every read rather than storing a value.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.domain.common.NetworkManager
import com.lanberix.streamline.net.NetworkManagerImpl

class NetworkManagerAdapterDefault : NetworkManager {
    private val networkManager: com.lanberix.streamline.core.controller.NetworkManager =
        DependencyInjector.getInstance(NetworkManagerImpl::class.java)
                as com.lanberix.streamline.core.controller.NetworkManager

    override val isInternetAvailable: Boolean
        get() = networkManager.isInternetAvailable
}
